/*
 * Keeps an in-memory map of authenticated clients keyed by an index string, plus static settings
 * read from a properties file. init() must run first: it loads Port, AuthTime and Debug, then
 * creates the AuthenticationServer, whose per-connection threads call addClient, removeClient,
 * getClient and nextIndex. close() stops that server. Every map access synchronizes on the map
 * itself, and isAuth reports whether an IP has a registration no older than AuthTime seconds.
 */
package com.alvito;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * 인증받은 클라이언트 목록과 인증 서버 설정을 관리한다.
 */

public final class Authentication {

	static final class Config {

		public static final String TAG = "[AUTH] ";		

		private static final String CONFIG_FILE = "./config/Authentication.properties";

		private static int port;

		private static int authTime;

		private static boolean debug;

		public static final int getPort() {
			return Config.port;
		}
		
		public static int getAuthTime() {
			return Config.authTime;
		}

		public static boolean isDebug() {
			return Config.debug;
		}

	}

	private static HashMap<String, AuthenticationClient> _clients;

	static AuthenticationServer authServer;

	static final Config config;

	static {
		config = new Config();
		Authentication._clients = new HashMap<String, AuthenticationClient>();
	}
	
	/**
	 * If Port or AuthTime is missing or not an integer, parseInt throws and init's catch skips
	 * creating the server; a missing Debug parses as false.
	 */
	private static final void load(Properties p){
		Config.port = Integer.parseInt(p.getProperty("Port"));
		Config.authTime = Integer.parseInt(p.getProperty("AuthTime"));
		Config.debug = Boolean.parseBoolean(p.getProperty("Debug"));
	}
	
	public static final void init() {
		Properties p = new Properties();
		InputStream is = null;

		try {
			is = new FileInputStream(new File(Config.CONFIG_FILE));
			p.load(is);
			load(p);
			
			// Created only after load so the server's constructor binds to the loaded port.
			authServer = new AuthenticationServer();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (p != null) {
					p.clear();
				}
			} catch (Exception e) {
			}
		}
	}

	public static final void close() {		
		if (authServer != null) {
			authServer.setExit(true);
		}
	}
	
	public static final boolean isAuth(String ip) {
		long currentTime = System.currentTimeMillis();
		AuthenticationClient client = getClientForIP(ip);
		
		if(client == null) {
			return false;
		}
		
		// Age is whole seconds by integer division; with AuthTime 60, a stamp 60.9 s old gives 60,
		// which is not greater, so it still passes, while 61.0 s gives 61 and fails.
		if(((currentTime - client.getAuthTime()) / 1000) > Config.getAuthTime()) {
			return false;
		}
		
		return true;
	}

	

	/**
	 * 인증받은 클라이언트를 등록한다.
	 */
	static final void addClient(String idx, AuthenticationClient client) {
		synchronized (_clients) {
			_clients.put(idx, client);
		}
		if (Config.debug) {
			AuthenticationClient[] list;
			// The values are copied under the lock and printed after it is released, so printing
			// does not block other map users.
			synchronized (_clients) {
				list = _clients.values().toArray(
						new AuthenticationClient[_clients.size()]);
			}
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					if (list[i] != null) {
						System.out.println(list[i]);
					}
				}
			}
		}
	}
	

	/**
	 * 등록된 클라이언트를 해지한다.
	 */
	static final void removeClient(String idx) {
		synchronized (_clients) {
			// Removing an absent key does nothing.
			if (_clients.containsKey(idx)) {
				_clients.remove(idx);
			}
		}
	}
		
	

	/**
	 * 인증정보를 받는다.
	 */
	static final AuthenticationClient getClient(String idx) {
		AuthenticationClient client = null;
		synchronized (_clients) {
			if (_clients.containsKey(idx)) {
				client = _clients.get(idx);
			}
		}
		return client;
	}
	
	static final AuthenticationClient getClientForIP(String ip) {
		AuthenticationClient client = null;
		
		// An empty IP returns null without scanning the map.
		if("".equals(ip)) {
			return client;
		}
		
		synchronized (_clients) {
			// Linear scan over the values; the first match in the HashMap's iteration order wins.
			AuthenticationClient[] list = _clients.values().toArray(new AuthenticationClient[_clients.size()]);
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					if (list[i] != null && ip.equals(list[i].getIp())) {
						client = list[i];
						break;
					}
				}
			}
		}		
		return client;
	}

	/**
	 * 등록된 클라이언트 수를 기준으로 다음 idx값을 만든다.
	 */
	static final String nextIndex() {
		synchronized (_clients) {
			// Based only on the current count, e.g. two registered clients give "3".
			return Integer.toString(_clients.size() + 1);
		}
	}

}
