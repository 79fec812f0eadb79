/*
 * Pulls a payment amount out of notification bundle text dumps in two regex passes: one isolates
 * the "android.text=…元, android.progress=0" segment, and a number pattern then takes the first
 * amount inside it. main runs this on two sample strings, each gated by a keyword check, and
 * getMatchString supplies the first match or null.
 */
package com.alvilio.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchUtils {
	public static void main(String args[]) {
		String zhifubao="Bundle[{android.title=支付宝通知, android.subText=null, view_large=null, view_small=android.widget.RemoteViews@4314aff0, notification_event=接受 :com.eg.android.AlipayGphone             , android.showChronometer=false, android.icon=2130837513, android.text=小明通过扫码向你付款1.01元, android.progress=0, android.progressMax=0, android.showWhen=true, android.largeIcon=android.graphics.Bitmap@43174558, android.infoText=null, android.progressIndeterminate=false, android.scoreModified=false}]";
		String weixin="Bundle[{android.title=微信支付, android.subText=null, view_large=null, view_small=android.widget.RemoteViews@43075fc0, notification_event=接受 :com.tencent.mm             , android.showChronometer=false, android.icon=2130838880, android.text=微信支付收款1.03元, android.progress=0, android.progressMax=0, android.support.localOnly=true, android.showWhen=true, android.largeIcon=android.graphics.Bitmap@430e7a20, android.infoText=null, android.progressIndeterminate=false, android.scoreModified=false}]";
		// Matches either a number without a leading zero or a lone 0, optionally followed by a dot
		// and up to two digits, as in "1.01".
		String reg = "(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?";
		// The greedy .* reaches the last "元, android.progress=0", which appears once in each
		// sample.
		String zhifubaoreg = "android.text=.*元, android.progress=0";
		String weixinreg = "android.text=.*元, android.progress=0";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(zhifubao);
		boolean rs = m.find();
		System.out.println(rs);
		if (zhifubao.contains("支付宝")) {
			 String text=getMatchString(zhifubao,zhifubaoreg);
			if(text!=null) {
				// Within the segment the first digits are the amount, so this yields "1.01" here
				// and "1.03" below.
				String value=getMatchString(text,reg);
				System.out.println(value);
			}
		}
		
		if (weixin.contains("微信")) {
			 String text=getMatchString(weixin,weixinreg);
			if(text!=null) {
				String value=getMatchString(text,reg);
				System.out.println(value);
			}
		}
	}

	/**
	 * Returns the leftmost match of reg in soruce, or null when none exists, so callers must check
	 * for null.
	 */
	private static String getMatchString(String soruce, String reg) {
		System.out.println("soruce:"+soruce);
		System.out.println("reg:"+reg);
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(soruce);
		boolean rs = m.find();
		if (rs) {
			return m.group();
		}
		System.out.println("getMatchString null");
		return null;
		
	}
}
