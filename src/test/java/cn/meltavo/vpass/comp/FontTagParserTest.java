package cn.meltavo.vpass.comp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.meltavo.net.http.RequestParams;

/** A card region's text: ${name} takes the pass's value, and the rest stays as written. */
public class FontTagParserTest {
	/**
	 * The timeout turns an endless loop on the unclosed "${" into a failure.
	 */
	@Test(timeout = 5000)
	public void bracesOutsideAPlaceholderStayText() {
		RequestParams pass = new RequestParams();
		pass.put("title", "咖啡十次卡");
		assertEquals("{会员}咖啡十次卡", FontTagParser.substituteVariables("{会员}${title}", pass));
		assertEquals("咖啡十次卡 满${100", FontTagParser.substituteVariables("${title} 满${100", pass));
	}
}
