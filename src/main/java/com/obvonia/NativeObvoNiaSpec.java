/*
 * Declares the JavaScript-facing contract of the ObvoNia module: subclasses implement each
 * abstract @ReactMethod, which React Native exposes to JavaScript under NAME, and most of them
 * settle their result through the Promise passed last. The two final helpers push string payloads
 * back to JavaScript as named events through the inherited emitter callback.
 */
package com.obvonia;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeObvoNiaSpec extends ReactContextBaseJavaModule implements TurboModule {
	public static final String NAME = "ObvoNia";

	public NativeObvoNiaSpec(ReactApplicationContext reactContext) {
			super(reactContext);
	}

	@Override
	@Nonnull
	public String getName() {
			// JavaScript finds the module by this string, so renaming NAME breaks the lookup.
			return NAME;
	}

	@ReactMethod
	public abstract void startVerification(String token, @Nullable ReadableMap overrides, Promise promise);

	@ReactMethod
	public abstract void startVerificationWithWorkflow(String workflowId, @Nullable String workflowRunId, @Nullable String verificationType, @Nullable ReadableMap metadata, @Nullable ReadableMap config, @Nullable ReadableMap deviceInfo, Promise promise);

	@ReactMethod
	public abstract void presentBankLink(String linkToken, @Nullable ReadableMap customization, Promise promise);

	/**
	 * It takes no Promise, so JavaScript gets no result or completion signal from this call.
	 */
	@ReactMethod
	public abstract void handleBankLinkReturn(String returnUrl);

	@ReactMethod
	public abstract void resumeBankLink(Promise promise);

	@ReactMethod
	public abstract void submitTransaction(String transactionId, String apiKey, String secret, Promise promise);

	@ReactMethod
	public abstract void getTransaction(String transactionId, String apiKey, String userId, Promise promise);

	/**
	 * The event name must match the one JavaScript subscribes to.
	 */
	protected final void emitOnTransactionUpdated(String value) {
			mEventEmitterCallback.invoke("onTransactionUpdated", value);
	}


	protected final void emitOnBankLinkEvent(String value) {
			mEventEmitterCallback.invoke("onBankLinkEvent", value);
	}

}
