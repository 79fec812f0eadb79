/*
 * After the stream header it sends no stream features, so no TLS or SASL is offered, unlike
 * servers that follow RFC 6120.
 */
package stubs;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the chat (XMPP) server that IMUtils talks to: a small in-memory server on
 * 127.0.0.1:5222 for the domain chatserver.example. It does only what IMUtils reaches through
 * Smack 3.2.1: accounts, non-SASL login, messages (stored while the receiver is offline), vCards
 * and flexible offline retrieval.
 */
public class ChatServer implements Runnable {
	static final String DOMAIN = "chatserver.example", OFFLINE = "http://jabber.org/protocol/offline";
	static final Map<String, String> accounts = new HashMap<String, String>();
	static final Map<String, String> vcards = new HashMap<String, String>();
	static final Map<String, List<Element>> stored = new HashMap<String, List<Element>>();
	static final List<ChatServer> sessions = new ArrayList<ChatServer>();

	final Socket socket;
	Writer out;
	String user, jid;
	boolean online;

	ChatServer(Socket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws IOException {
		final ServerSocket server = new ServerSocket(5222, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					while (true)
						new Thread(new ChatServer(server.accept())).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void run() {
		synchronized (sessions) {
			sessions.add(this);
		}
		try {
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			StringBuilder stanza = new StringBuilder();
			int depth = 0, c;
			while ((c = in.read()) != -1) {
				if (c != '<') {
					if (depth > 0) stanza.append((char) c);
					continue;
				}
				StringBuilder tag = new StringBuilder("<");
				char quote = 0;
				while ((c = in.read()) != -1) {
					tag.append((char) c);
					if (quote != 0) { if (c == quote) quote = 0; }
					else if (c == '"' || c == '\'') quote = (char) c;
					else if (c == '>') break;
				}
				String t = tag.toString();
				if (t.startsWith("<stream:stream")) {
					send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
							+ DOMAIN + "' id='" + Integer.toHexString(hashCode()) + "'>");
					continue;
				}
				if (t.startsWith("</stream:stream")) break;
				stanza.append(t);
				if (t.startsWith("</")) depth--;
				else if (!t.endsWith("/>")) depth++;
				if (depth == 0) {
					Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new InputSource(new StringReader(stanza.toString()))).getDocumentElement();
					stanza.setLength(0);
					synchronized (sessions) {
						handle(e);
					}
				}
			}
		} catch (Exception e) {
			if (!socket.isClosed()) e.printStackTrace();
		} finally {
			synchronized (sessions) {
				sessions.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	void handle(Element e) throws Exception {
		String name = e.getTagName(), type = e.getAttribute("type");
		if (name.equals("presence")) {
			// Presence only marks this session online or offline. It is never broadcast, and
			// stored messages are not pushed when a user comes online, unlike servers following
			// XEP-0160, which deliver them on available presence.
			if (user != null) online = !type.equals("unavailable");
		} else if (name.equals("message")) {
			String to = e.getAttribute("to").split("/")[0];
			if (user == null || !to.endsWith("@" + DOMAIN)) return;
			to = to.substring(0, to.length() - DOMAIN.length() - 1);
			// A message to another domain or to an unknown account is dropped with no reply, where
			// a real server would answer with an error stanza.
			if (!accounts.containsKey(to)) return;
			e.setAttribute("from", jid);
			boolean sent = false;
			for (ChatServer s : sessions)
				if (s.online && to.equals(s.user)) {
					s.send(xml(e));
					sent = true;
				}
			if (!sent) stored(to).add(e);
		} else if (name.equals("iq") && (type.equals("get") || type.equals("set"))) {
			iq(e, type.equals("get"));
		}
	}

	void iq(Element iq, boolean get) throws Exception {
		String id = iq.getAttribute("id");
		Element q = first(iq);
		String ns = q == null ? "" : q.getAttribute("xmlns");
		if (ns.equals("jabber:iq:register")) {
			if (get) {
				result(id, "<query xmlns='jabber:iq:register'><username/><password/></query>");
				return;
			}
			String name = text(q, "username").toLowerCase(), password = text(q, "password");
			if (name.length() == 0 || password.length() == 0) error(id, "406", "modify", "not-acceptable");
			else if (accounts.containsKey(name)) error(id, "409", "cancel", "conflict");
			else {
				accounts.put(name, password);
				result(id, "");
			}
		} else if (ns.equals("jabber:iq:auth")) {
			String name = text(q, "username");
			if (get) result(id, "<query xmlns='jabber:iq:auth'><username>" + esc(name) + "</username><password/><resource/></query>");
			else if (text(q, "password").equals(accounts.get(name))) {
				user = name;
				jid = name + "@" + DOMAIN + "/" + text(q, "resource");
				send("<iq type='result' id='" + esc(id) + "' to='" + esc(jid) + "'/>");
			} else error(id, "401", "auth", "not-authorized");
		} else if (ns.equals("jabber:iq:roster") && get && user != null) {
			result(id, "<query xmlns='jabber:iq:roster'/>");
		} else if (ns.equals("vcard-temp") && user != null) {
			if (get) result(id, vcards.containsKey(user) ? vcards.get(user) : "<vCard xmlns='vcard-temp'/>");
			else {
				vcards.put(user, xml(q));
				result(id, "");
			}
		} else if (ns.equals("http://jabber.org/protocol/disco#info") && get && user != null) {
			if (OFFLINE.equals(q.getAttribute("node")))
				result(id, "<query xmlns='http://jabber.org/protocol/disco#info' node='" + OFFLINE
						+ "'><x xmlns='jabber:x:data' type='result'><field var='FORM_TYPE' type='hidden'><value>" + OFFLINE
						+ "</value></field><field var='number_of_messages'><value>" + stored(user).size() + "</value></field></x></query>");
			else result(id, "<query xmlns='http://jabber.org/protocol/disco#info'><feature var='" + OFFLINE + "'/></query>");
		} else if (ns.equals(OFFLINE) && q.getElementsByTagName("fetch").getLength() > 0 && user != null) {
			List<Element> list = stored(user);
			for (int i = 0; i < list.size(); i++) {
				String m = xml(list.get(i));
				send(m.substring(0, m.lastIndexOf("</")) + "<offline xmlns='" + OFFLINE + "'><item node='" + (i + 1)
						+ "'/></offline></message>");
			}
			result(id, "");
		} else error(id, "501", "cancel", "feature-not-implemented");
	}

	void result(String id, String child) throws IOException {
		send("<iq type='result' id='" + esc(id) + "'>" + child + "</iq>");
	}

	void error(String id, String code, String type, String condition) throws IOException {
		send("<iq type='error' id='" + esc(id) + "'><error code='" + code + "' type='" + type + "'><" + condition
				+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
	}

	synchronized void send(String s) throws IOException {
		out.write(s);
		out.flush();
	}

	static List<Element> stored(String user) {
		if (!stored.containsKey(user)) stored.put(user, new ArrayList<Element>());
		return stored.get(user);
	}

	static Element first(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	static String text(Element e, String child) {
		Node n = e.getElementsByTagName(child).item(0);
		return n == null ? "" : n.getTextContent();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	static String xml(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}
}
