package vpnClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import net.simpleHttpClient;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the VPN application list from the server's XML reply.
 */
public class vpnWebservice extends simpleHttpClient{

	HashMap<String,String[]>confApps = new HashMap<>();

	vpnWebservice(String app_host, String app_port)
	{
		super(app_host, app_port);

	
	}

        /**
         * Looks up for all VPN applications.
         * 
         * It returns an HashMap where the key is the
         * service name and the value holds the internet name, the service name,
         * the target host and port, and the local binding host and port.
         */

	public HashMap<String,String[]> loadConfFromWebservice(String SID)
	{

		// The SID goes out as the cookie value; proccesRequest must run before parsing because it
		// fills xmlResult.
		super.setCookie(SID);
		super.proccesRequest();

			try{

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// no external entities or DTDs from the server response
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();

				// getBytes uses the platform default charset to turn the reply back into bytes for
				// the parser.
				Document doc = builder.parse(new ByteArrayInputStream(xmlResult.getBytes()));	

												
				NodeList vpnApps = doc.getElementsByTagName("vpnApp");				
				int nbvpnApps = vpnApps.getLength();
				
				// browse vpn application

				for (int i = 0 ; i < nbvpnApps ; i++)
				{
						// Each vpnApp is expected to carry all six child tags; item(0) returns
						// null for a missing one.
						Element element = (Element)vpnApps.item(i);
				
						// internet name of vpn application

						Element f = (Element)element.getElementsByTagName("internetName").item(0);
						
						String internetHostAppName = getCharacterDataFromElement(f);
					
						// service name of vpn application

						f = (Element)element.getElementsByTagName("serviceName").item(0);
						
						String serviceName = getCharacterDataFromElement(f);

						// target host of vpn application

						f = (Element)element.getElementsByTagName("targetHost").item(0);	
						
						String targetHostApp = getCharacterDataFromElement(f);

						// target port of vpn application 
						
						f = (Element)element.getElementsByTagName("targetPort").item(0);	
						
						String targetPortApp = getCharacterDataFromElement(f);


						f = (Element)element.getElementsByTagName("localBindingPort").item(0);	
						
						String localbindingPort = getCharacterDataFromElement(f);

						f = (Element)element.getElementsByTagName("localBindingHost").item(0);	
						
						String localbindingHost = getCharacterDataFromElement(f);

						// This order is what vpnclient reads: 0 internetName, 1 serviceName, 2
						// targetHost, 3 targetPort, 4 localBindingHost, 5 localBindingPort. Host
						// comes before port here, unlike the parse order above.
						String [] conf = new String [] {internetHostAppName,serviceName,targetHostApp,targetPortApp,localbindingHost,localbindingPort}; 
						
						// Keyed by service name, so a later entry with the same name replaces an
						// earlier one; confApps also keeps entries from earlier calls.
						this.confApps.put(serviceName,conf);
				}

			}
			catch (SAXException sxe)
			{
			   // Error generated during parsing
			   sxe.printStackTrace();
			}
			catch (IOException ioe)
			{
			   // I/O error
			   ioe.printStackTrace();
			}
			catch (ParserConfigurationException pce)
			{
			   // Parser with specified options can't be built
			   pce.printStackTrace();
			}
			catch (FactoryConfigurationError fce)
			{
			   // Unable to create document builder factory
			   fce.printStackTrace();
			}
		// On a parse error the trace is printed and the map is returned with whatever was added
		// before the failure.
		return confApps;
	}



	  /**
	   * Returns the data of the first child when it is text, CDATA or a comment, and "?" when the
	   * element is empty or starts with a child element.
	   */
	  public static String getCharacterDataFromElement(Element e) {
		    Node child = e.getFirstChild();
		    if (child instanceof CharacterData) {
		      CharacterData cd = (CharacterData) child;
		      return cd.getData();
		    }
		    return "?";
	  }
}
