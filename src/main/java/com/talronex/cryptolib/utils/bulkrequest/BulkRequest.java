package com.talronex.cryptolib.utils.bulkrequest;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talronex.cryptolib.CryptoLib;
import com.talronex.cryptolib.containers.IRequestError;
import com.talronex.cryptolib.utils.RequestException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkRequest<T> {
	Logger logger = LoggerFactory.getLogger(BulkRequest.class);
	private final List<? extends Requestable> requestables;
	private final Class<?> mapping;
	private final CryptoLib lib;
	private final boolean retryOnError;
	private int delay = 0;
	private int errorDelay = 0;
	private boolean debug = false;
	public BulkRequest(CryptoLib lib, List<? extends Requestable> requestables, Class<?> mapping, boolean retryOnError) {
		this.lib = lib;
		this.requestables = requestables;
		this.mapping = mapping;
		this.retryOnError = retryOnError;
	}

	//How many seconds between each bulk request
	public void withDelay(int delay) {
		this.delay = delay;
	}

	public void withExtraDebug(){
		this.debug = true;
	}

	public void setDelayOnError(int delay){
		this.errorDelay = delay;
	}

	public List<T> get() throws RequestException {
		List<T> ts = new ArrayList<>();
		Iterator<String> iterator = generateBulkRequests().iterator();
		while(iterator.hasNext()){
			String requestString = iterator.next();
			boolean done = false;
			while(!done) {
				try {
					while(true) {
						RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestString);
						Request r = new Request.Builder()
								.url(lib.getNodeString())
								.method("POST", body)
								.addHeader("Content-Type", "application/json").build();
						List<T> values = executeRequest(r);
						if (values != null) {
							if(debug) logger.info("adding " + values.size() + " values");

							boolean retry = false;
							for(T t : values) {
								// A single element carrying an error message makes the whole batch
								// be sent again, and nothing from that response is kept.
								if (t instanceof IRequestError iRequestError) {
									if (iRequestError.getError() != null && iRequestError.getError().message != null) {
										retry = true;
										logger.warn("generic request generated an error: " + iRequestError.getError().message + " retrying...");
									}
								}
							}
							// Only an error-free batch is added, so results keep batch order and
							// each batch appears once.
							if(!retry) {
								ts.addAll(values);
								done = true;
								break;
							} else {
								if(errorDelay > 0) {
									try {
										Thread.sleep(errorDelay * 1000);
									} catch (InterruptedException e) {
										throw new RuntimeException(e);
									}
								}
							}
						} else {
							// A send or parse failure throws from executeRequest with its cause;
							// only a JSON null answer ends up here.
							throw new RequestException("Unable to update Bulk Requests!");
						}
					}
				} catch (RequestException e) {
					// With retryOnError the same batch is sent again after the delay. Otherwise
					// the first failure ends get.
					if(!retryOnError) {
						throw new RequestException(e);
					} else {
						logger.warn("Bulk Request errored however retryOnError is true: " + e.getMessage());
					}
				}
				//Wait before the next request
				if (delay > 0) {
					try {
						Thread.sleep((long) delay * 1000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return ts;
	}

	//generate a list of bulk json requests from list of requestables
	private List<String> generateBulkRequests(){
		// The first element's requestSize sets the batch size for every batch, so the list must be
		// non-empty and requestSize must be from 1 to 500. With requestSize 4, each batch holds
		// 500 / 4 = 125 requestables.
		List<? extends List<? extends Requestable>> partitions = Lists.partition(requestables, 500 / requestables.get(0).requestSize());
		List<String> strings = new ArrayList<>();
		// One counter is shared by all batches, so every requestable gets a distinct index across
		// the whole run. For example, the second batch of 125 starts at 125.
		AtomicInteger atomicInteger = new AtomicInteger(0);
		for (var l : partitions) {
			strings.add(generateRequest(l, atomicInteger));
		}
		return strings;
	}

	private String generateRequest(List<? extends Requestable> requestables, AtomicInteger atomicInteger){
		return "[" + Joiner.on(",").join(requestables.stream().map(requestable -> requestable.getAsRequest(atomicInteger.getAndIncrement())).toList()) + "]";
	}

	private List<T> executeRequest(Request request) throws RequestException {
		OkHttpClient client = new OkHttpClient().newBuilder()
				.build();
		try (Response response = client.newCall(request).execute()) {
			String string = response.body().string();
			ObjectMapper om = new ObjectMapper();
			// Builds List<mapping> so Jackson maps each array element to the mapping class.
			var type = getCollectionType(om, List.class, mapping);
			return om.readValue(string, type);
		} catch (Exception e) {
			throw new RequestException(e);
		}
	}

	public static JavaType getCollectionType(ObjectMapper mapper, Class<?> collectionClass, Class<?>... elementClasses) {
		return mapper.getTypeFactory().constructParametricType(collectionClass, elementClasses);
	}
}
