/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core.upc;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.sellator.unity.core.exception.UPCException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the wire form of a UPC, as UPCMessage.toString writes it.
 */
public class UPCParser
{
	public static UPCMessage parse(String upc) throws UPCException
	{
		Element root;
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Errors come back as exceptions alone, not printed as well.
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader(upc))).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new UPCException("Cannot parse UPC [" + upc + "]: " + e.getMessage());
		}
		if (!root.getTagName().equals("UPC"))
			throw new UPCException("Not a UPC [" + upc + "]");

		UPCMessage message = new UPCMessage(child(root, "METH", upc).getTextContent());
		message.setRoomID(child(root, "ROOMID", upc).getTextContent());
		NodeList args = ((Element)child(root, "ARGS", upc)).getElementsByTagName("ARG");
		for (int i = 0; i < args.getLength(); i++)
			message.getArgs(false).add(args.item(i).getTextContent());
		return message;
	}

	private static Node child(Element root, String name, String upc) throws UPCException
	{
		Node node = root.getElementsByTagName(name).item(0);
		if (node == null)
			throw new UPCException("UPC without " + name + " [" + upc + "]");
		return node;
	}
}
