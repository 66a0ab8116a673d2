/*
 * Sends one HTTPS request to the configured host and port with a cookie built from http_cookie,
 * and stores the reply lines, joined, in xmlResult. Callers set the cookie, call proccesRequest,
 * then read getXmlResult; a failed read keeps the previous result, which starts as the empty
 * string.
 */
package net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the app list over HTTPS from http_host:http_port and keeps the reply body in xmlResult.
 */
public class simpleHttpClient {
    String http_host;
    Integer http_port;
    String http_cookie = "";

    public simpleHttpClient(String host, String port)
    {
        this.http_host = host;

        try
        {
            // A port that does not parse leaves http_port null.
            this.http_port = Integer.parseInt(port);
        }
        catch(Exception e){}
    }

    public void setCookie(String c)
    {
        this.http_cookie = c;
    }




    public String xmlResult = "";
    public String getXmlResult()
    {
        return this.xmlResult;
    }

    public void proccesRequest()
    {
        URL url = null;
        URLConnection c = null;
        try
        {
            url  = new URL("https://"+this.http_host+":"+this.http_port+"/" + "?getApps=1");
        }
        catch(MalformedURLException e)
        {   }

        try
        {
            c = url.openConnection();
        }
        catch(IOException e)
        {
        }

       

        // With output enabled an HTTP connection sends a POST instead of a GET, and the body
        // written below is two blank lines.
        c.setDoOutput(true);
        String cookies = "vulture_app=" + this.http_cookie;

        // setRequestProperty replaces any earlier Cookie header, so only this one cookie is sent.
        c.setRequestProperty("Cookie",  cookies);

        try
        {
            OutputStreamWriter out = new OutputStreamWriter(
                                        c.getOutputStream());
           

           
            out.write("\r\n\r\n");
            out.flush();
            out.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }


        BufferedReader bfread = null;
        try
        {
        bfread = new BufferedReader(new InputStreamReader(c.getInputStream()));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Returning here leaves xmlResult as it was before the call.
            return;
        }

     

       
        String responseXML = "";

        String line ="";
        try
        {
            // readLine drops the line terminators, so a reply of lines a and b is stored as ab.
            while ((line = bfread.readLine()) != null)
            {
                responseXML += line;
            }

            bfread.close();
        }
        catch(IOException e) { e.printStackTrace();  }

        this.xmlResult = responseXML;


    }



   
}
