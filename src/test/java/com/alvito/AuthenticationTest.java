/*
 * Tests the authentication module through its TCP server on loopback: each test sends one-line
 * codes, then checks isAuth and the G reply. The server and its entries are static and shared
 * across tests, so each test first sends C or A to set its starting state rather than relying on
 * test order.
 */
package com.alvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alvito.Authentication.Config;

public class AuthenticationTest {

	static final String IP = "127.0.0.1";

	@BeforeClass
	public static void start() {
		Authentication.init();
	}

	@AfterClass
	public static void stop() {
		Authentication.close();
	}

	/** 코드 한 줄을 보내고, 서버가 연결을 닫을 때까지의 응답을 돌려준다. */
	static String send(String code) throws Exception {
		// readAllBytes waits for the server to close the connection; the 5-second timeout makes a
		// silent server fail the test instead of hanging it.
		try (Socket s = new Socket(IP, Config.getPort())) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write((code + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void acceptRegistersAndRenewsOneEntry() throws Exception {
		send("C");
		assertEquals("", send("A"));
		assertTrue(Authentication.isAuth(IP));
		// A second A for the same IP renews the entry rather than adding one, so G still answers
		// "2".
		send("A");
		assertEquals("2", send("G"));
	}

	@Test
	public void closeRemovesEntry() throws Exception {
		send("A");
		send("C");
		assertFalse(Authentication.isAuth(IP));
		assertEquals("1", send("G"));
	}

	@Test
	public void unknownCodeGetsNothing() throws Exception {
		send("C");
		assertEquals("", send("X"));
		assertFalse(Authentication.isAuth(IP));
	}

	@Test
	public void isAuthRules() throws Exception {
		send("A");
		AuthenticationClient client = Authentication.getClientForIP(IP);
		// An entry exactly Config.getAuthTime() seconds old still passes; one second older fails.
		client.setAuthTime(System.currentTimeMillis() - Config.getAuthTime() * 1000L);
		assertTrue(Authentication.isAuth(IP));
		client.setAuthTime(System.currentTimeMillis() - (Config.getAuthTime() + 1) * 1000L);
		assertFalse(Authentication.isAuth(IP));
		assertFalse(Authentication.isAuth("10.255.255.1"));
		assertFalse(Authentication.isAuth(""));
	}

	@Test
	public void closeStopsServerAndInitStartsItAgain() throws Exception {
		// After close the port refuses connections, which shows up as ConnectException; init then
		// serves again.
		Authentication.close();
		try {
			send("A");
			fail("connection accepted after close()");
		} catch (ConnectException e) {
		}
		Authentication.init();
		send("C");
		send("A");
		assertTrue(Authentication.isAuth(IP));
	}
}
