/*
 * Listens on the configured port and hands each accepted connection to a Client thread that reads
 * a single command line: "A" registers or refreshes the caller's IP with the current time, "C"
 * removes it, and "G" writes the next index back. The constructor binds and starts the thread
 * itself, so constructing it is what starts the server. setExit closes the server socket to
 * unblock accept, and the exception this raises is not printed once exiting.
 */
package com.alvito;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.alvito.Authentication.Config;

/**
 * 인증 요청을 받아 처리하는 서버 스레드.
 */
class AuthenticationServer extends Thread {

	static class Code {
		public static final String DELIMITER = "@";
		public static final String ACCEPT = "A";
		public static final String CLOSE = "C";
		public static final String GET_INDEX = "G";
	}

	private ServerSocket _serverSocket;

	private Socket _socket;

	/**
	 * Volatile because setExit runs on another thread than the accept loop that reads it.
	 */
	private volatile boolean isExit;

	AuthenticationServer() {
		super("AuthenticationServer");
		
		try {
			
			_serverSocket = new ServerSocket();
			// A bind failure is caught and printed, and the thread is never started.
			_serverSocket.bind(new InetSocketAddress(Config.getPort()));
			
			start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		debug(Config.TAG + _serverSocket);
		while (!isExit) {
			try {
				sleep(100);
			} catch (Exception e) {
			}
			if (isExit) {
				break;
			}
			try {
				_socket = _serverSocket.accept();
				if (_socket == null) {
					continue;
				}
				int port = _socket.getPort();
				
				// Connections whose remote port falls outside 1 to 65534 are closed unhandled.
				if (port > 0 && port < 65535) {
					Client c = new Client(_socket);
					c.start();
				} else {
					_socket.close();
				}
				
			} catch (Exception e) {
				if (!isExit) {
					e.printStackTrace();
				}
			}
		}
		debug(Config.TAG + "종료");
	}


	class Client extends Thread {
		private Socket socket;

		Client(Socket s) {
			super("AuthenticationServer.Client");
			socket = s;
		}

		public void run() {
			BufferedReader in = null;
			BufferedWriter out = null;
			try {
				String ip = socket.getInetAddress().getHostAddress();
				debug(Config.TAG + "접속 : " + socket);
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				out = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				// A - 추가, C - 종료, G - 요청
				String code = in.readLine();
				// A null line, from a peer that closed before sending, or an unknown code matches
				// no branch and the connection just closes.
				if (Code.ACCEPT.equals(code)) {
					// The peer IP is the key, so a repeat "A" from the same address refreshes that
					// entry and "C" removes it by the same key.
					String idx = ip;
					AuthenticationClient client = Authentication.getClient(idx);
					if (client == null) {
						client = new AuthenticationClient();
						client.setIdx(idx);
						client.setIp(ip);
						client.setAuthTime(System.currentTimeMillis());
						debug(Config.TAG + "등록완료");
					} else {
						client.setAuthTime(System.currentTimeMillis());
						debug(Config.TAG + "갱신완료");
					}
					Authentication.addClient(idx, client);
				} else if (Code.CLOSE.equals(code)) {
					// 접속한 IP로 등록된 인증값을 삭제한다.
					Authentication.removeClient(ip);
					debug(Config.TAG + "삭제완료");
				} else if (Code.GET_INDEX.equals(code)) {
					// No line terminator is written; the reader sees end of stream after the
					// digits once the finally block closes the socket.
					out.write(Authentication.nextIndex());
					out.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
				}
			}

		}

	}

	public void setExit(boolean isExit) {
		this.isExit = isExit;
		if (isExit) {
			try {
				_serverSocket.close();
			} catch (Exception e) {
			}
		}
	}

	private void debug(String message) {
		if (Config.isDebug()) {
			System.out.println(message);
		}
	}
}
