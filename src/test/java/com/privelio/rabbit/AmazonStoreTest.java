/*
 * Drives InfcLib's in-app purchase calls against the Amazon purchasing library, with products and
 * ownership set up through PurchasingManager, and checks each answer as an iapResponse line in the
 * engine log.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest
{
	/** Pulses while the store answers (on the main thread, then the manager's background tasks) until n responses reach the engine. */
	private static List<String> responses(int n) throws InterruptedException
	{
		List<String> heard = new ArrayList<String>();
		// Each pulse sleeps 5 ms in Engine.heard, so 500 pulses bound a missing answer to roughly
		// 2.5 seconds; the list then comes back short and the equality assertions fail.
		for (int i = 0; i < 500 && heard.size() < n; i++)
			heard.addAll(Engine.heard("iapResponse", 1));
		return heard;
	}

	@Test
	public void theAmazonStoreAnswersUnpaid() throws Exception
	{
		PurchasingManager.addProduct("sword", Item.ItemType.ENTITLED, "Sword", "$1.00", "A sharp sword");
		InfcLib.Options options = new InfcLib.Options();
		options.enable_amazon_iap = true;
		InfcLib.setOptions(options);
		Robolectric.buildActivity(RabbitActivity.class).setup();
		assertTrue(ReflectionHelpers.getStaticField(InfcLib.class, "iapManager") instanceof AmazonIAPManager);

		InfcLib.get_iap_available("sword", false);
		InfcLib.get_iap_available("axe", false);
		assertEquals(List.of("iapResponse ident=sword cancel=0 error=0 refresh=1 receipt=-1 store=null"), responses(1));
		assertEquals("Sword", InfcLib.iap_title("sword"));
		assertEquals("$1.00", InfcLib.iap_price("sword"));

		InfcLib.pay_req("sword");
		// Until setOwned is called the store does not pay, so the purchase request comes back with
		// cancel=1.
		assertEquals(List.of("iapResponse ident=sword cancel=1 error=0 refresh=0 receipt=-1 store=null"), responses(1));

		PurchasingManager.setOwned("sword"); // the test's own call: nothing else can pay
		InfcLib.ResumeIAP();
		InfcLib.restore_pur();
		List<String> restored = responses(2); // receipt: 2 length bytes, a 36-byte token, the 41-byte user id
		assertTrue(restored.get(0), restored.get(0).equals("iapResponse ident=sword cancel=0 error=0 refresh=0 receipt=79 store=amazon"));
		// The restore yields two lines: sword's receipt line, then one with an empty ident and
		// refresh=1.
		assertEquals("iapResponse ident= cancel=0 error=0 refresh=1 receipt=-1 store=null", restored.get(1));
		// Once sword is owned, paying again answers with cancel=0 and no receipt.
		InfcLib.pay_req("sword");
		assertEquals(List.of("iapResponse ident=sword cancel=0 error=0 refresh=0 receipt=-1 store=null"), responses(1));
	}
}
