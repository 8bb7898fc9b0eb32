/*
 * Starts the module, prints each standard-input line with its isAuth result, and closes the module
 * at end of input.
 */
package com.alvito.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.alvito.Authentication;

/**
 * 인증 모듈을 포함하는 프로그램의 예제: 표준 입력의 한 줄마다 IP의 인증 여부를 출력한다.
 */
public class AuthenticationExample {

	public static void main(String[] args) throws Exception {
		Authentication.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String ip;
		while ((ip = in.readLine()) != null) {
			System.out.println(ip + " : " + Authentication.isAuth(ip));
		}
		// Reached only when readLine returns null; an exception skips it.
		Authentication.close();
	}
}
