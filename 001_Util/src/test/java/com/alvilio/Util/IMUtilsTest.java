/*
 * Tests IMUtils against the in-process stub chat server, which is started once before all tests.
 * Accounts live in the server's static maps for the whole run, so each test registers names no
 * other test uses. The offline-message test also captures standard output and every Smack
 * connection made during the call. It then checks what IMUtils printed and that it disconnected.
 */
package com.alvilio.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ChatServer;

public class IMUtilsTest {
	@BeforeClass
	public static void startChatServer() throws Exception {
		ChatServer.main(new String[0]);
	}

	@Test
	public void registTakesANewNameOnce() {
		assertTrue(IMUtils.getInstance().regist("reg", "pw"));
		// The same name a second time must fail, because the server answers a taken name with a
		// conflict error.
		assertFalse(IMUtils.getInstance().regist("reg", "pw"));
	}

	@Test
	public void loginChecksThePassword() {
		IMUtils.getInstance().regist("log", "pw");
		assertTrue(IMUtils.getInstance().login("log", "pw"));
		assertFalse(IMUtils.getInstance().login("log", "bad"));
	}

	@Test
	public void messageToOfflineUserIsReadAsOfflineMessage() throws Exception {
		IMUtils.getInstance().regist("a", "pa");
		IMUtils.getInstance().regist("b", "pb");
		// A wrong sender password must fail before anything reaches the server, so only "hello" is
		// stored for b.
		assertFalse(IMUtils.getInstance().sendMessage("a", "bad", "lost", "b"));
		assertTrue(IMUtils.getInstance().sendMessage("a", "pa", "hello", "b"));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Replaces System.out so the printed report can be read back; the finally block restores
		// it even if the call throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		final List<Connection> made = new ArrayList<Connection>();
		ConnectionCreationListener listener = new ConnectionCreationListener() {
			public void connectionCreated(Connection connection) {
				made.add(connection);
			}
		};
		// Records each connection created while offline messages are read, so the first one can be
		// checked after the call returns.
		Connection.addConnectionCreationListener(listener);
		try {
			IMUtils.getInstance().receiveOfflinMessage("b", "pb");
		} finally {
			Connection.removeConnectionCreationListener(listener);
			System.setOut(old);
		}
		// The connection IMUtils opened must be closed by the time receiveOfflinMessage returns.
		assertFalse(made.get(0).isConnected());
		String out = buf.toString("UTF-8");
		// The count is 1 because the send with the bad password at the top was rejected.
		assertTrue(out, out.contains("离线消息数量: 1"));
		assertTrue(out, out.contains("Received from 【a@chatserver.example/Smack】 message: hello"));
	}

	@Test
	public void updateUserInfoSavesNicknameAndHeadImage() throws Exception {
		IMUtils.getInstance().regist("carol", "pw");
		assertTrue(IMUtils.getInstance().login("carol", "pw"));
		assertTrue(IMUtils.getInstance().updateUserInfo("carol", "pw", "http://img.example/c.jpg", "Carol"));
		XMPPConnection con = new XMPPConnection(new ConnectionConfiguration("www.chatserver.example", 5222));
		con.connect();
		con.login("carol", "pw");
		VCard vcard = new VCard();
		vcard.load(con);
		con.disconnect();
		assertEquals("Carol", vcard.getNickName());
		// The head image URL is expected in the vCard's last-name field, not in a photo field.
		assertEquals("http://img.example/c.jpg", vcard.getLastName());
		// A wrong password must stop the update and return false.
		assertFalse(IMUtils.getInstance().updateUserInfo("carol", "bad", "http://img.example/x.jpg", "X"));
	}
}
