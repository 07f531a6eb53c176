/*
 * Drives the in-app purchase path of InfcLib under Robolectric against a StandInBillingService
 * that is registered for the billing bind intent. Each test first calls startWith, which clears
 * the static manager, registers the service, sets the store options and starts RabbitActivity, and
 * only then calls InfcLib's purchase functions. The tests check which manager is picked, how
 * product details, cancelled purchases and owned purchases come back, and what unlock_all answers
 * when there is no store. Purchase results reach the test as iapResponse lines, which pulse reads
 * back from Engine.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt by every startWith call; tests add products or mark them owned through it after the
	 * activity has started.
	 */
	private StandInBillingService store;
	/**
	 * Kept so tests can deliver activity results to the running activity and drive it through
	 * pause, stop and destroy.
	 */
	private ActivityController<RabbitActivity> started;

	/** A build with these store settings starts; the host binds the billing stand-in. */
	private void startWith(boolean google, boolean unlockAll) throws Exception
	{
		// Starting the activity then picks a manager again, instead of keeping the one an earlier
		// test left in the static field.
		ReflectionHelpers.setStaticField(InfcLib.class, "iapManager", null); // a new process for each test
		store = new StandInBillingService(app);
		// Product ids are lower case, while InfcLib is asked with upper-case idents;
		// anUnpaidPurchaseIsCancelled shows that the sku sent to the store is the ident lowered.
		store.addProduct("sword", "Sword", "$1.00", "A sharp sword");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers a bindService call with this store only when the intent equals bind,
		// so the action and the explicit package must both match what the host sends.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		InfcLib.Options options = new InfcLib.Options();
		options.enable_google_iap = google;
		options.unlock_all = unlockAll;
		// Options are set before the activity is built, because the manager check just after
		// startWith already sees their effect.
		InfcLib.setOptions(options);
		started = Robolectric.buildActivity(RabbitActivity.class).setup();
		// Runs the queued main-looper work, such as service connection callbacks, so that tests
		// start with the bind completed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the iapResponse lines the engine has heard since the last read; an empty list means
	 * no answer arrived.
	 */
	private static List<String> pulse() throws InterruptedException
	{
		return Engine.heard("iapResponse", 1);
	}

	@Test
	public void googleIsPickedStartedAgainAndUnbound() throws Exception
	{
		startWith(true, false);
		assertTrue(InfcLib.iap_enabled());
		assertTrue(ReflectionHelpers.getStaticField(InfcLib.class, "iapManager") instanceof GoogleIAPManager);
		InfcLib.InitIAP();
		// Two bound connections: the one made at startup and the one InitIAP makes when it starts
		// billing again.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		InfcLib.ResumeIAP();
		started.pause().stop().destroy();
		// Destroying the activity unbinds exactly one of them.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void productDetailsComeFromTheStore() throws Exception
	{
		startWith(true, false);
		// The first query answers false even for a known product, because its details have not
		// been fetched yet, and it sends no iapResponse.
		assertFalse(InfcLib.get_iap_available("SWORD", false));
		assertFalse(InfcLib.get_iap_available("AXE", false));
		assertEquals(List.of(), pulse());
		assertEquals("Sword", InfcLib.iap_title("SWORD"));
		assertEquals("A sharp sword", InfcLib.iap_desc("SWORD"));
		assertEquals("$1.00", InfcLib.iap_price("SWORD"));
		assertNull(InfcLib.iap_title("AXE"));
		// Once the details are in, the same query answers true and sends a response with
		// refresh=1.
		assertTrue(InfcLib.get_iap_available("SWORD", false));
		assertEquals(List.of("iapResponse ident=SWORD cancel=0 error=0 refresh=1 receipt=-1 store=null"), pulse());

		// A product added on the engine side has a title at once, without asking the store.
		InfcLib.iap_add_product("SHIELD", "Shield", "$2.00", "A round shield");
		assertEquals("Shield", InfcLib.iap_title("SHIELD"));
	}

	@Test
	public void anUnpaidPurchaseIsCancelled() throws Exception
	{
		startWith(true, false);
		// Added after startup, yet still purchasable, so products are looked up at purchase time.
		store.addProduct("shield", "Shield", "$2.00", "A round shield");
		for (String ident : new String[] { "SWORD", "SHIELD" })
		{
			InfcLib.pay_req(ident);
			ShadowActivity.IntentSenderRequest screen = shadowOf(started.get()).getLastIntentSenderRequest();
			assertEquals(0x0BADF00D, screen.requestCode);
			// Sending the intent sender starts the store's purchase activity, which is then read
			// back as the next started activity.
			screen.send();
			Intent buy = shadowOf(app).getNextStartedActivity();
			assertEquals(StandInBillingService.ACTION_PURCHASE, buy.getAction());
			assertEquals(ident.toLowerCase(), buy.getStringExtra("sku"));
			started.get().onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, StandInBillingService.cancelledScreenResult(buy));
			assertEquals(List.of("iapResponse ident=" + ident + " cancel=1 error=0 refresh=0 receipt=-1 store=null"), pulse());
		}
	}

	@Test
	public void ownedItemsAreRestoredWithTheirReceipts() throws Exception
	{
		startWith(true, false);
		// With nothing owned, restoring yields a single refresh line with an empty ident.
		InfcLib.restore_pur();
		assertEquals(List.of("iapResponse ident= cancel=0 error=0 refresh=1 receipt=-1 store=null"), pulse());

		store.setOwned("sword"); // the test's own call: nothing else can pay
		// Reads back the purchase record the store now reports, so the test can predict the
		// receipt value.
		org.json.JSONObject owned = new org.json.JSONObject(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0));
		// The expected receipt value is the purchaseToken length plus the orderId length plus two;
		// a 20-character token and a 10-character order id would give 32.
		int receipt = 2 + owned.getString("purchaseToken").length() + owned.getString("orderId").length();
		// Paying for an item already owned answers at once with store=google and the receipt, and
		// a refresh line follows.
		InfcLib.pay_req("SWORD");
		assertEquals(List.of("iapResponse ident=SWORD cancel=0 error=0 refresh=0 receipt=" + receipt + " store=google",
				"iapResponse ident= cancel=0 error=0 refresh=1 receipt=-1 store=null"), pulse());
	}

	@Test
	public void unlockAllAnswersWithoutAStore() throws Exception
	{
		// With Google off and unlock_all on, billing is disabled, yet every ident reports as
		// available; pay_req then sends no response and no title is known.
		startWith(false, true);
		assertFalse(InfcLib.iap_enabled());
		assertTrue(InfcLib.get_iap_available("ANYTHING", false));
		assertEquals(List.of("iapResponse ident=ANYTHING cancel=0 error=0 refresh=0 receipt=-1 store=null"), pulse());
		InfcLib.pay_req("ANYTHING");
		assertNull(InfcLib.iap_title("ANYTHING"));
		assertEquals(List.of(), pulse());
	}
}
