/*
 * Performs one HTTP GET and keeps the response body as a string. A caller builds it with a URL,
 * calls connect, and reads the body with getString only if connect returned true. The body is
 * stored only when the server answers 200, and an I/O failure is caught and reported as false.
 */
package com.zalteno.hairshopmaru;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetObject {
    private URL url;
    private String readSt;

    public HttpGetObject(URL url){
        this.url = url;

        readSt = "";
    }

    public boolean connect(){
        //Httpコネクション準備
        HttpURLConnection con = null;
        try{
            //接続を取得
            con = getHttpURLConnection(url);

            con.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx answer fails the 200 check below and connect
            // returns false.
            con.setInstanceFollowRedirects(false);
            con.setAllowUserInteraction(false);
            con.setUseCaches(false);
            con.setDoInput(true);
            // Both timeouts are in milliseconds, so each one is 100 seconds.
            con.setConnectTimeout(100000);
            con.setReadTimeout(100000);

            //Httpコネクション接続
            con.connect();

            if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                readSt = readInputStream(con.getInputStream());
            }

        }catch(IOException e){

        }finally {
            if(con != null) con.disconnect();
        }


        // True means a 200 answer with a non-empty body; an empty 200 body, any other status or an
        // IOException gives false.
        return !readSt.equals("");
    }

    public String getString(){
        return readSt;

    }

    private String readInputStream(InputStream is) throws IOException{
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String st;
        // readLine drops line endings, so a body with the lines "a" and "b" comes back as "ab".
        while((st = br.readLine()) != null){
            sb.append(st);
        }

        try{
            is.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return sb.toString();
    }

    private HttpURLConnection getHttpURLConnection(URL url) {
        try {
            // HTTPS では標準の証明書検証とホスト名検証を使用する
            return (HttpURLConnection) url.openConnection();

        } catch ( Exception e ) {
            throw new RuntimeException( e );
        }
    }
}
