// Stand-in for the BestPay order service (下单): checks the order's fields and MAC, answering
// "00&<ORDERSEQ>" when accepted, "02&缺少字段" when a field is missing, "01&MAC校验失败" on a bad MAC.
package com.example.bestpaytest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class Util {
    public static String order(Hashtable<String, String> params) {
        if (params == null) return "02&缺少字段";
        for (String k : new String[] {"MERCHANTID", "ORDERSEQ", "ORDERREQTRANSEQ", "ORDERTIME", "ORDERAMOUNT", "KEY"}) {
            String v = params.get(k);
            if (v == null || v.isEmpty()) return "02&缺少字段";
        }
        String text = "MERCHANTID=" + params.get("MERCHANTID") + "&ORDERSEQ=" + params.get("ORDERSEQ")
                + "&ORDERREQTRNSEQ=" + params.get("ORDERREQTRANSEQ") + "&ORDERTIME=" + params.get("ORDERTIME")
                + "&KEY=" + params.get("KEY");
        String mac = params.get("MAC");
        if (mac == null || !mac.equalsIgnoreCase(md5Hex(text))) return "01&MAC校验失败";
        return "00&" + params.get("ORDERSEQ");
    }

    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
