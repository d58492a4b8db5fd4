/*
 * Takes a node URL and then account addresses from the arguments, sends one eth_getBalance request
 * per address through a batched BulkRequest, and prints each id with its hex result and the
 * decimal value in wei. A failed run prints the exception and exits with status 1.
 */
package com.talronex.cryptolib.example;

import com.talronex.cryptolib.CryptoLib;
import com.talronex.cryptolib.containers.IRequestError;
import com.talronex.cryptolib.containers.RequestError;
import com.talronex.cryptolib.utils.RequestException;
import com.talronex.cryptolib.utils.bulkrequest.BulkRequest;
import com.talronex.cryptolib.utils.bulkrequest.Requestable;

import java.math.BigInteger;
import java.util.Arrays;

//Prints the balance of each account: BalanceExample NODE_URL ADDRESS...
public class BalanceExample {
	record Balance(String address) implements Requestable {
		public int requestSize() {
			return 1;
		}
		public String getAsRequest(int id) {
			return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"eth_getBalance\",\"params\":[\"" + address + "\",\"latest\"]}";
		}
	}

	public static class Answer implements IRequestError {
		public int id;
		public String jsonrpc;
		public String result;
		public RequestError error;
		public RequestError getError() {
			return error;
		}
	}

	public static void main(String[] args) {
		var balances = Arrays.stream(args).skip(1).map(Balance::new).toList();
		BulkRequest<Answer> bulk = new BulkRequest<>(new CryptoLib(args[0]), balances, Answer.class, false);
		bulk.withExtraDebug();
		try {
			for (Answer a : bulk.get()) {
				// The result is a 0x-prefixed hex string, so substring(2) drops the prefix before
				// parsing it in base 16; for example, 0x1a gives 26.
				System.out.println(a.id + " " + a.result + " = " + new BigInteger(a.result.substring(2), 16) + " wei");
			}
		} catch (RequestException e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
