/*
 * Parses an XML reply string into a DOM once, at construction, and then answers lookups on it.
 * Lookups read attributes either on the root element or on elements found by tag name anywhere in
 * the tree. Attribute getters return "" when the attribute is absent. Indexed getters also return
 * "" or false when the index is past the last match. Getters that read the first match of a tag
 * throw NullPointerException if no such element exists.
 */
package com.selrorex.triccyx.relay;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MyXmlAquaParser {
	
	/**
	 * Parsed document shared by every getter; it stays null when parsing failed.
	 */
	Document doc_; 
	
	/**
	 * A parse failure is only printed, leaving doc_ null, so GetErrorCode returns "" and every
	 * other getter then throws NullPointerException.
	 */
	public MyXmlAquaParser(String response){
        try {
			doc_ = this.loadXMLFromString(response);
        } catch (Exception e) {
			e.printStackTrace();
        } 
	}
	
	/**
	 * Rejects any DOCTYPE when the parser supports that feature and turns off entity-reference
	 * expansion. Malformed XML throws, and the constructor catches it.
	 */
	private Document loadXMLFromString(String xml) throws Exception{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser; entity expansion is still disabled below
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);	
    }
	
	public String GetMsgName() {
    	
    	// Takes the document's first child as the root, which only holds when no comment or
    	// processing instruction comes before the root element.
    	NodeList nodes = doc_.getChildNodes();
    	Node curr = nodes.item(0);
    	String tagname = curr.getNodeName();
    	
    	// tag name of the root element
    	return tagname;
    }
	
	public String GetMsgAttribute(String attrname){
  
    	Node curr = doc_.getChildNodes().item(0);
    	Node attrNode = curr.getAttributes().getNamedItem(attrname);
    	if (attrNode == null) return "";
    	
    	return attrNode.getNodeValue();
    }
	
	/**
	 * count is a zero-based index over all <action> elements in document order, at any depth. For
	 * example, count 2 with two actions returns "".
	 */
	public String GetActionAttribute (int count, String attr){
	    NodeList nodes = doc_.getElementsByTagName("action");
		if (count >= nodes.getLength()) return "";
	    Node curr = nodes.item(count);
	    
	    Node attrNode = curr.getAttributes().getNamedItem(attr);
	    if (attrNode == null) return "";
	    
	    return attrNode.getNodeValue();
	}
    
    public String GetUpdateAttribute(String attrname) {
    	
    	 // Only the first <update> element is read. With none, item(0) is null and the next line
    	 // throws.
    	 NodeList nodes = doc_.getElementsByTagName("update");
         Node curr = nodes.item(0);
         
         Node attrNode = curr.getAttributes().getNamedItem(attrname);
         if (attrNode == null) return "";
         
         return attrNode.getNodeValue();
  
    }
    
    /**
     * Same first-match rule as GetUpdateAttribute, for any tag name.
     */
    public String GetGenericAttribute(String nodename, String attrname) {
    	
    	 NodeList nodes = doc_.getElementsByTagName(nodename);
         Node curr = nodes.item(0);
         
         Node attrNode = curr.getAttributes().getNamedItem(attrname);
         if (attrNode == null) return "";
         
         return attrNode.getNodeValue();
    }
	
    /**
     * Same indexing as GetActionAttribute, over <secondary> elements.
     */
    public String GetSecondary(int count, String attr){
    	
    	 NodeList nodes = doc_.getElementsByTagName("secondary");
    	 if (count >= nodes.getLength()) return "";
         Node curr = nodes.item(count);
         Node attrNode = curr.getAttributes().getNamedItem(attr);
         if (attrNode == null) return "";
         return attrNode.getNodeValue();
    }
    
	public String GetSystemInfo(String attrname){
		
	     // Reads only the first <systeminfo> element and throws when there is none.
	     NodeList nodes = doc_.getElementsByTagName("systeminfo");
	     Node curr = nodes.item(0);
	     
	     Node attrNode = curr.getAttributes().getNamedItem(attrname);
	     if (attrNode == null) return "";
	     
	     return attrNode.getNodeValue();
	}
	
	public String GetErrorCode(){
		
	     if (doc_ == null) return "";
	     // Relies on the same first-child-is-root assumption as GetMsgName.
	     Node curr = doc_.getFirstChild();
	     
	     Node attrNode = curr.getAttributes().getNamedItem("error");
	     if (attrNode == null) return "0000";
	     
	     return attrNode.getNodeValue();
	}
	
	/**
	 * Looks only at direct children of the count-th <action>. For example, children with
	 * alarmed="0" and then alarmed="1" return true at the second child.
	 */
	public boolean GetActionAlarm(int count){
		NodeList nodes = doc_.getElementsByTagName("action");
		if (count >= nodes.getLength()) return false;
	    Node curr =nodes.item(count);
	    NodeList children = curr.getChildNodes();
	    // Text between the children, and children without an alarmed attribute, are skipped.
	    for (int i=0; i < children.getLength(); i++){
	    	Node child = children.item(i);
	    	if (child.getNodeType() != Node.ELEMENT_NODE) continue;
	    	Node attrNode = child.getAttributes().getNamedItem("alarmed");
	    	if (attrNode != null && attrNode.getNodeValue().equals("1")) return true;
	    }
		return false;
	}
	
	/**
	 * Returns attr from the first direct child element whose type matches and which has attr; a
	 * matching child without attr lets the scan continue. The scan ends with "" at the first child
	 * element that has no type attribute, even if a later child would match.
	 */
	public String GetAlarmAttribute (int count, String type, String attr){
	    NodeList nodes = doc_.getElementsByTagName("action");
		if (count >= nodes.getLength()) return "";
	    Node curr =nodes.item(count);
	    NodeList children = curr.getChildNodes();
	    for (int i=0; i < children.getLength(); i++){
	    	Node child = children.item(i);
	    	if (child.getNodeType() != Node.ELEMENT_NODE) continue;
	    	Node attrNode = child.getAttributes().getNamedItem("type");
	    	if (attrNode == null) return "";
	    	if (attrNode.getNodeValue().equals(type)){
	    		Node n = children.item(i).getAttributes().getNamedItem(attr);
	    		if (n!= null) return n.getNodeValue();
	    	}
	    }
	    
	    return "";
	}
	
}
