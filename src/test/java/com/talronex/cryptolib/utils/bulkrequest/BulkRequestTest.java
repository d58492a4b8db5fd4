/*
 * Tests BulkRequest against a MockWebServer that serves queued bodies in order. The tests cover
 * splitting requests into JSON arrays with ids counted across the whole run, resending a batch
 * after an error element or an unreadable answer, and pacing plus debug logging. Each test
 * enqueues answers through request, runs get, and then reads the bodies the server recorded in the
 * order they arrived.
 */
package com.talronex.cryptolib.utils.bulkrequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talronex.cryptolib.CryptoLib;
import com.talronex.cryptolib.containers.IRequestError;
import com.talronex.cryptolib.containers.RequestError;
import com.talronex.cryptolib.utils.RequestException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.IntStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

public class BulkRequestTest {
	@Rule
	public Timeout timeout = Timeout.seconds(20);
	private final MockWebServer server = new MockWebServer();

	public static class Result implements IRequestError {
		public int id;
		public String result;
		public RequestError error;
		public RequestError getError() {
			return error;
		}
	}

	//requestSize 250, so two calls go in a batch
	record Call(int number) implements Requestable {
		public int requestSize() {
			return 250;
		}
		public String getAsRequest(int id) {
			return "{\"id\":" + id + ",\"method\":" + number + "}";
		}
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	/**
	 * Queues the canned bodies first so each HTTP call gets the next one; the Call numbers 0 to
	 * calls-1 also serve as the method values.
	 */
	private BulkRequest<Result> request(int calls, boolean retryOnError, String... answers) {
		for (String answer : answers) server.enqueue(new MockResponse().setBody(answer));
		List<Call> list = IntStream.range(0, calls).mapToObj(Call::new).toList();
		return new BulkRequest<>(new CryptoLib(server.url("/").toString()), list, Result.class, retryOnError);
	}

	private List<String> results(List<Result> results) {
		// Joins id and result, so id 0 with result A reads 0A.
		return results.stream().map(r -> r.id + r.result).toList();
	}

	private String body() throws InterruptedException {
		return server.takeRequest().getBody().readUtf8();
	}

	@Test
	public void batchesCarryRunWideIdsAndResultsKeepBatchOrder() throws Exception {
		// Three calls of size 250 split into batches of two and one, because two calls fill a
		// batch of 500.
		BulkRequest<Result> bulk = request(3, false, "[{\"id\":0,\"result\":\"A\"},{\"id\":1,\"result\":\"B\"}]", "[{\"id\":2,\"result\":\"C\"}]");
		assertEquals(List.of("0A", "1B", "2C"), results(bulk.get()));
		assertEquals("[{\"id\":0,\"method\":0},{\"id\":1,\"method\":1}]", body());
		assertEquals("[{\"id\":2,\"method\":2}]", body());
	}

	@Test
	public void errorElementResendsBatchAfterErrorDelay() throws Exception {
		BulkRequest<Result> bulk = request(1, false, "[{\"id\":0,\"error\":{\"code\":-32000,\"message\":\"busy\",\"stack\":\"s\"}}]", "[{\"id\":0,\"result\":\"A\"}]");
		bulk.setDelayOnError(1);
		long start = System.nanoTime();
		assertEquals(List.of("0A"), results(bulk.get()));
		// A delay of 1 is checked as at least one second elapsed, so the error delay is given in
		// seconds.
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		// Both recorded bodies match, so the batch was resent unchanged.
		assertEquals(body(), body());
	}

	@Test
	public void unreadableAnswerThrowsOrIsResentWithRetryOnError() throws Exception {
		RequestException e = assertThrows(RequestException.class, () -> request(1, false, "not json").get());
		// The parse failure arrives wrapped twice, with JsonProcessingException as the cause of
		// the cause.
		assertTrue(e.getCause().getCause() instanceof JsonProcessingException);
		assertEquals(List.of("0A"), results(request(1, true, "not json", "[{\"id\":0,\"result\":\"A\"}]").get()));
		// Discards the body of the first, throwing run, which shares this server.
		body();
		assertEquals(body(), body());
	}

	@Test
	public void delayPacesBatchesAndExtraDebugLogsEachBatch() throws Exception {
		BulkRequest<Result> bulk = request(1, false, "[{\"id\":0,\"result\":\"A\"}]");
		bulk.withDelay(1);
		bulk.withExtraDebug();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		long start = System.nanoTime();
		try {
			bulk.get();
		} finally {
			System.setErr(err);
		}
		// withDelay(1) also costs at least one second, even for a single batch.
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		assertTrue(log.toString().contains("adding 1 values"));
	}
}
