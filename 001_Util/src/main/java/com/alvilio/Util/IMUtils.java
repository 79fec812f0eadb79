/*
 * Wraps a Smack XMPP client behind one shared instance offering account registration, login,
 * one-shot message sending, vCard updates and offline-message reading. Each public operation runs
 * its own short session: login drops any live connection, connect swaps in a brand-new connection
 * object, and the operation disconnects before returning. The fields con, newChat and chatmanager
 * are shared between calls, and the packet listener added by sendMessage reads newChat to echo
 * incoming bodies. receiveOfflinMessage works on its own local connection and leaves con
 * untouched.
 */
package com.alvilio.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.packet.VCard;

public class IMUtils {
	/**
	 * Replaced by every connect(), so a reference taken before a connect still points at the old
	 * connection.
	 */
	private XMPPConnection con ;
	private Chat newChat;
	private ChatManager chatmanager;
	/**
	 * Stays null until the first getInstance call creates it; every later call returns that same
	 * object.
	 */
	private static IMUtils im =null;
	
	public static void main(String[] args) throws InterruptedException {
		
		
		try {
				String name="test15";
				String password="test15";
				
				System.out.println(IMUtils.getInstance().regist(name, password));
				System.out.println(IMUtils.getInstance().sendMessage(name, password, "message", name));
				System.out.println(IMUtils.getInstance().updateUserInfo(name, password, "http://www.shop.example/images/logo.jpg", "bill"));
				IMUtils.getInstance().receiveOfflinMessage(name,name);
				
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * 单例模式
	 * @return
	 */
	public static IMUtils getInstance()
	{
		if(null==im)
			im=new IMUtils();
		return im;
	}
	
	/**
	 * 用于初始化connext对象
	 * 
	 */
	private IMUtils()
	{
		// Builds an unconnected connection so con is never null when regist or login first check
		// isConnected.
		ConnectionConfiguration config = new ConnectionConfiguration("www.chatserver.example", 5222);
		con = new XMPPConnection(config);
	}
	/**
	 * 用于断开连接
	 */
	public void disconnect()
	{
		con.disconnect();
	}
	
	public  void connect() throws XMPPException
	{
		// Creates a new connection object rather than reconnecting the old one, so listeners added
		// to the previous con do not carry over.
		ConnectionConfiguration config = new ConnectionConfiguration("www.chatserver.example", 5222);
		con = new XMPPConnection(config);
		con.connect();
	}
	
	public boolean regist(String account, String password){  
        try {  
        	if(!con.isConnected())
        		connect();
            AccountManager amgr = con.getAccountManager();  
            //注册新的用户
            amgr.createAccount(account, password);
        } catch (XMPPException e) {  
            // A failed createAccount, such as the server refusing the name, closes the session and
            // reports false instead of throwing.
            e.printStackTrace();  
            con.disconnect();
            return false;
        }  
        System.out.println("注册成功："+account);
        con.disconnect();
		return true;
    }  
	
	
	public Boolean login(String name,String password){
		// An existing session, whichever account it belongs to, is dropped so the login below
		// always runs on a fresh connection.
		if(con.isConnected())
		{
			System.out.println(name+"已经连接！");
			disconnect();
		}
		try {
			connect();
			con.login(name, password);
		} catch (XMPPException e) {
			e.printStackTrace();
			disconnect();
			return false;
		}
		// Returns the server-confirmed authentication state rather than a plain true.
		return con.isAuthenticated();
	}
	   
	public void addListener()
	{
		// Only Message packets pass this filter, which is what makes the casts in processPacket
		// hold.
		PacketFilter filterMessage = new PacketTypeFilter(Message.class);
		PacketListener myListener = new PacketListener() {
			
			
			public void processPacket(Packet packet) {
				// Messages without a body are ignored, so only text messages are printed and
				// echoed.
				if(((Message)packet).getBody()!=null)
				{
					System.out.println(((Message)packet).getBody());
					
					try {
						try {
							// Pauses the listener thread for two seconds before replying.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// newChat is the chat last created by sendMessage, so the echo goes to
						// that chat's participant whichever account sent the packet.
						newChat.sendMessage(((Message)packet).getBody()+"hiagain");
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}
			}
		};
		con.addPacketListener(myListener, filterMessage);
	}
	
	
	
	
	public Boolean sendMessage(String name,String password,String message,String toUser) throws XMPPException
	{
		// A failed login yields false here; XMPPException is only thrown from later steps.
		if(!login(name,password))
			return false;
		addListener();
		
		chatmanager= con.getChatManager();  
		// The bare user name gets the fixed server domain appended to form the recipient address;
		// the empty listener ignores replies arriving in this chat.
		newChat = chatmanager.createChat(toUser+"@chatserver.example", new MessageListener() {  
            public void processMessage(Chat chat, Message message) {  
            }
        }); 
		try {
			newChat.sendMessage(message);
		} catch (XMPPException e) {
			e.printStackTrace();
			con.disconnect();
			return false;
		}
		con.disconnect();
		return true;
	}
	
	public  void receiveOfflinMessage(String name,String password) throws XMPPException
	{
		ConnectionConfiguration connectionConfig = new ConnectionConfiguration("www.chatserver.example", 5222);
	    	// Presence is withheld so the server keeps the stored messages queued instead of
	    	// pushing them at login, letting OfflineMessageManager fetch them.
	    	connectionConfig.setSendPresence(false);
	        XMPPConnection connection = new XMPPConnection(connectionConfig);  
	        connection.connect();  
	        connection.login(name, password);   
		
	        OfflineMessageManager offlineManager = new OfflineMessageManager(connection);  
			try {
				Iterator<Message> it =  offlineManager.getMessages();
				System.out.println(offlineManager.supportsFlexibleRetrieval()); 
				System.out.println("离线消息数量: " + offlineManager.getMessageCount());  
				Map<String,ArrayList<Message>> offlineMsgs = new HashMap<String,ArrayList<Message>>();  
				  
		        // 把离线消息按发送人分类  
		        while (it.hasNext()) {  
		            Message message = it.next();  
		            System.out.println("收到离线消息, Received from 【" + message  
		                    .getFrom() + "】 message: " + message.getBody());  
		              
		            // Drops the resource part, e.g. "user@host/home" becomes "user@host", so all
		            // of a sender's devices fall into one group.
		            String fromUser = message.getFrom().split("/")[0];  
		            if (offlineMsgs.containsKey(fromUser)) {  
		                offlineMsgs.get(fromUser).add(message);  
		            } else {  
		                ArrayList<Message> temp = new ArrayList<Message>();  
		                temp.add(message);  
		                offlineMsgs.put(fromUser, temp);  
		            }  
		              
		        }  
		          
		        // 遍历每个发送人的离线消息  
		        Set<String> keys = offlineMsgs.keySet();  
		        Iterator<String> offIt =  keys.iterator();  
		        while (offIt.hasNext()) {  
		            String key = offIt.next();  
		            @SuppressWarnings("unused")
					ArrayList<Message> msgList=  offlineMsgs.get(key); 
		        }  
		          
			} catch (Exception e) {
				e.printStackTrace();
			}  
			connection.disconnect();
	}
	
	public Boolean updateUserInfo(String name,String password,String headImage,String nickName)
	{
		// login() closes any open connection and logs in anew, so the vCard is always loaded and saved.
		if(login(name, password))
		{
			try {
				// The card is loaded before editing, so fields not set here keep their stored
				// values when the whole card is saved.
				VCard vcard = new VCard(); 
				vcard.load(con); //加载用户信息 
				vcard.setNickName(nickName);
				// The head image string is written into the vCard's last-name field.
				vcard.setLastName(headImage);
				vcard.save(con); //更新用户信息！
				con.disconnect();
			} catch (XMPPException e) {
				e.printStackTrace();
				con.disconnect();
				return false;
			}
			return true;
		}
		// Reached only when login fails; nothing is loaded or saved.
		return false;
	}
}
