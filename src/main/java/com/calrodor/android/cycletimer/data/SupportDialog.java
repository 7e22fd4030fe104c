/*
 * Shows a dialog offering three in-app products, fills in their prices, starts purchases and
 * restores past purchases. It records success in preferences that AdBanner checks so it can skip
 * ads. The constructor builds a BillingClient that reports purchases back to onPurchasesUpdated.
 * show builds the dialog, wires the buttons and connects so ProductLoader can load prices. Every
 * billing call goes through runWhenConnected, which connects first when needed. A successful
 * purchase or restore saves the flag, closes the connection and the dialog, and calls the caller's
 * listener; dismissing the dialog also ends the connection.
 */
package com.calrodor.android.cycletimer.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;

import java.util.List;

import kotlin.collections.CollectionsKt;

@SuppressLint("LogNotTimber")
public final class SupportDialog implements PurchasesUpdatedListener {

	public static final class SupportPrefs {

		/**
		 * A missing key reads as NOT_SUPPORTED, so only a stored SUPPORTED value counts.
		 */
		public final boolean hasSupported(Context context) {
			return AppUtils.getPreferences(context).getInt(KEY_SUPPORTED, NOT_SUPPORTED) == SUPPORTED;
		}

		private final void saveSupported(Context context) {
			// apply updates memory at once and writes to disk in the background, so hasSupported
			// sees the flag immediately.
			AppUtils.getPreferences(context).edit().putInt(KEY_SUPPORTED, SUPPORTED).apply();
		}

		private static final String KEY_SUPPORTED = "\\^o^/";
		private static final int SUPPORTED = 10;
		private static final int NOT_SUPPORTED = 9;

		private SupportPrefs() {
		}

	}

	public static final SupportPrefs prefs = new SupportPrefs();

	/**
	 * These ids must match the strings used by the three buttons in show and by the switch in
	 * ProductLoader.
	 */
	private static final List<String> PRODUCT_IDS = CollectionsKt.listOf("heart", "coffee", "beer");

	public static final boolean isSupported(Context context) {
		return prefs.hasSupported(context);
	}

	private final Activity activity;

	private final BillingClient billingClient;

	private final OnSupportSuccessListener listener;

	public final void show() {
		// A new dialog is built on each call and replaces the field that ProductLoader checks.
		this.dialog = new MaterialDialog.Builder(activity)
					.customView(R.layout.layout_support, false)
					.build();
		if (dialog != null) {
			final View view = dialog.getCustomView();
			if (view != null) {
				final TextView textSupportLoading = view.findViewById(R.id.textSupportLoading);
				final Button heartButton = view.findViewById(R.id.btnSupportHeart);
				heartButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						SupportDialog.this.launchPurchase("heart");
					}
				});
				final Button coffeeButton = view.findViewById(R.id.btnSupportCoffee);
				coffeeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						SupportDialog.this.launchPurchase("coffee");
					}
				});
				final Button beerButton = view.findViewById(R.id.btnSupportBeer);
				beerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						SupportDialog.this.launchPurchase("beer");
					}
				});
				View textSupportRestore = view.findViewById(R.id.textSupportRestore);
				textSupportRestore
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								// No error listener is passed, so a failed connection during
								// restore shows nothing.
								runWhenConnected(new Runnable() {
									@Override
									public final void run() {
										// Restoring counts any past in-app purchase as support.
										billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
											@Override
											public final void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
												// A response code of 0 with an empty list falls
												// through to showErrorToast(0), which shows the
												// unknown-error message.
												if (responseCode == 0) {
													if (purchases != null) {
														if (!purchases.isEmpty()) {
															prefs.saveSupported(activity);
															onPurchaseSuccess();
															return;
														}
													}
												}
												showErrorToast(responseCode);
											}
										});
									}
								}, null);
							}
						});
				// Prices load as soon as the dialog is built. Unlike restore and purchase,
				// connection errors here are shown as toasts.
				runWhenConnected(new SupportDialog.ProductLoader(textSupportLoading,
						heartButton,
						coffeeButton,
						beerButton,
						this),
						new SupportDialog.OnSupportErrorListener() {
							@Override
							public void onError(int responseCode) {
								showErrorToast(responseCode);
							}
						});
			}
		}
		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public final void onDismiss(DialogInterface di) {
					// The billing connection is closed whenever the dialog goes away, whether
					// after a purchase or by the user.
					SupportDialog.this.endConnection();
				}
			});
		}
		if (dialog != null) {
			dialog.show();
		}
	}

	public SupportDialog(Activity activity, OnSupportSuccessListener listener) {
		this.activity = activity;
		this.listener = listener;
		// Registering this object as the listener routes the outcome of every launchBillingFlow to
		// onPurchasesUpdated.
		this.billingClient = BillingClient.newBuilder((Context) activity).setListener(this).build();
	}

	/**
	 * Null until show runs; ProductLoader reads it so it can skip filling prices once the dialog
	 * is gone.
	 */
	private MaterialDialog dialog;

	private final void endConnection() {
		billingClient.endConnection();
	}

	private final void onPurchaseSuccess() {
		endConnection();
		if (dialog != null) {
			if (dialog.isShowing()) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
		Toast.makeText((Context) activity, R.string.pref_support_summary_supported, Toast.LENGTH_SHORT).show();
		if (listener != null) {
			listener.onSuccess();
		}
	}

	@Override
	public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// Any other code, such as a cancelled purchase, is ignored without a message.
		if (responseCode == 0) {
			if (purchases != null) {
				if (!purchases.isEmpty()) {
					prefs.saveSupported(activity);
					for (Purchase purchase : purchases) {
						// Consuming each bought product lets the same product be bought again, and
						// the results go to the no-op listener.
						billingClient.consumeAsync(purchase.getPurchaseToken(), NoOpConsumeListener.INSTANCE);
					}
					onPurchaseSuccess();
				}
			}
		}
	}

	/**
	 * Runs successAction at once when the client is ready, otherwise after a successful
	 * connection. A failed setup passes its code to errorListener, and a disconnect passes -1. A
	 * null errorListener drops both.
	 */
	private final void runWhenConnected(final Runnable successAction, final OnSupportErrorListener errorListener) {
		if (billingClient.isReady()) {
			// already connected
			if (successAction != null) {
				successAction.run();
			}
		} else {
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(int responseCode) {
					if (responseCode == 0) {
						if (successAction != null) {
							successAction.run();
						}
					} else {
						if (errorListener != null) {
							errorListener.onError(responseCode);
						}
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
					if (errorListener != null) {
						errorListener.onError(-1);
					}
				}
			});
		}
	}

	private final void showErrorToast(int responseCode) {
		int messageId;
		// Code 2 gets the network message, and 3 and the -1 from runWhenConnected get the billing
		// message. Every other code, 0 included, gets the unknown message.
		switch (responseCode) {
			case 2:
				messageId = R.string.support_error_network;
				break;
			case 3:
				messageId = R.string.support_error_billing;
				break;
			case -1:
				messageId = R.string.support_error_billing;
				break;
			default:
				messageId = R.string.support_error_unknown;
				break;
		}
		Toast.makeText((Context) activity, messageId, Toast.LENGTH_LONG).show();
	}

	private final void queryProducts(SkuDetailsResponseListener listener) {
		// Asks for details of all three ids as in-app products; the results arrive asynchronously
		// in the given listener.
		billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(PRODUCT_IDS).build(), listener);
	}


	private final void launchPurchase(final String productId) {
		// The purchase result does not come back here but through onPurchasesUpdated, and a failed
		// connection is silent.
		runWhenConnected(new Runnable() {
			@Override
			public final void run() {
				billingClient
				.launchBillingFlow(activity,
						BillingFlowParams.newBuilder().setType("inapp").setSku(productId).build());
			}
		}, null);
	}

	public interface OnSupportSuccessListener {

		void onSuccess();

	}

	public interface OnSupportErrorListener {

		void onError(int responseCode);

	}

	/**
	 * Holds the loading label and the three buttons so the asynchronous price query can update
	 * them once details arrive.
	 */
	static final class ProductLoader implements Runnable {

		final TextView textView;

		final Button heartButton;

		final Button coffeeButton;

		final Button beerButton;

		final SupportDialog supportDialog;

		ProductLoader(TextView textView,
				  Button heartButton,
				  Button coffeeButton,
				  Button beerButton,
				  SupportDialog supportDialog) {
			this.textView = textView;
			this.heartButton = heartButton;
			this.coffeeButton = coffeeButton;
			this.beerButton = beerButton;
			this.supportDialog = supportDialog;
		}


		@Override
		public final void run() {
			supportDialog.queryProducts(new SkuDetailsResponseListener() {
				@Override
				public final void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
					if (responseCode == 0) {
						MaterialDialog dialog = supportDialog.dialog;
						// If the dialog was closed first, code 0 reaches showErrorToast and the
						// unknown message appears.
						if (dialog != null && dialog.isShowing()) {
							textView.setText(R.string.support_loaded);
							for (SkuDetails item : list) {
								Button button;
								String sku = item.getSku();
								if (sku == null) {
									continue;
								}
								// After the hash matches, each case confirms the sku with equals;
								// skus outside the three ids are skipped.
								switch (sku.hashCode()) {
									case 99151942:
										if (!sku.equals("heart")) {
											continue;
										}
										button = heartButton;
										break;
									case 3019824:
										if (!sku.equals("beer")) {
											continue;
										}
										button = beerButton;
										break;
									case -1355030580:
										if (!sku.equals("coffee")) {
											continue;
										}
										button = coffeeButton;
										break;
									default:
										continue;
								}
								// The button label is replaced with the store's formatted price
								// for that product.
								button.setText(item.getPrice());
							}
						} else {
							supportDialog.showErrorToast(responseCode);
						}
					} else {
						supportDialog.showErrorToast(responseCode);
					}
				}
			});
		}
	}

}
