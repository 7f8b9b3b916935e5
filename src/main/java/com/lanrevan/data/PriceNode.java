/*
 * Describes one price offered by the server, with its price string, short code, keyword prefix and
 * currency, and turns the server's chargeList into a map of such nodes keyed by price string.
 * While parsing, it also rebuilds shared state in other classes: Client.m_hashPriceList of
 * distinct prices, BlueManager.chargeArray with one slot per list entry, and
 * PayTaskManager.lowestPrice.
 */
package com.lanrevan.data;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.PayTaskManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceNode
{
    private String stringPre;
    private String price;
    private String upNum;
    private String priceTipKey;
    private String priceCurrency;
    private boolean isDefault;
    
    private PriceNode() {
        this.isDefault = false;
        this.price = "500";
        this.priceCurrency = "TRF";
        this.priceTipKey = "Tools";
    }
    
    public PriceNode(final String price, final String upNum, final String stringPre, final String priceCurrency) {
        this.isDefault = false;
        // Each argument is copied with new String, which throws NullPointerException on null, so
        // all four must be non-null; isDefault is false in both constructors and has no setter.
        this.price = new String(price);
        this.upNum = new String(upNum);
        this.stringPre = new String(stringPre);
        this.priceCurrency = new String(priceCurrency);
        this.priceTipKey = "";
    }
    
    public String getPriceTipKey() {
        return this.priceTipKey;
    }
    
    private void setPriceTipKey(final String priceTipKey) {
        this.priceTipKey = priceTipKey;
    }
    
    public String getPriceCurrency() {
        return this.priceCurrency;
    }
    
    private void setPriceCurrency(final String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }
    
    public String getPrice() {
        return this.price;
    }
    
    public String getStringPre() {
        return this.stringPre;
    }
    
    public void setStringPre(final String stringPre) {
        this.stringPre = stringPre;
    }
    
    public String getUpNum() {
        return this.upNum;
    }
    
    public void setUpNum(final String upNum) {
        this.upNum = upNum;
    }
    
    public boolean isDefault() {
        return this.isDefault;
    }
    
    public static HashMap getPriceNodeList(final ResponseParser.MapResult mapResult) throws SdkException {
        if (Client.m_hashPriceList == null) {
            Client.m_hashPriceList = new ArrayList();
        }
        // The shared list is emptied before parsing, so it holds only this response's prices, even
        // when parsing stops part way.
        Client.m_hashPriceList.clear();
        final Object object = mapResult.getObject("chargeList");
        final HashMap<String, PriceNode> hashMap = new HashMap<String, PriceNode>();
        try {
            final JSONArray jsonArray = (JSONArray)object;
            if (BlueManager.chargeArray != null) {
                BlueManager.chargeArray = null;
            }
            // chargeArray gets one slot per entry, valid or not, and an entry without both price
            // and shortcode leaves 0 in its slot. If chargeList is null, length() throws; the
            // catch then returns an empty map and chargeArray stays null.
            BlueManager.chargeArray = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("price") && jsonObject.has("shortcode")) {
                    // The keyword becomes the node's prefix, or "" when absent; a later entry with
                    // the same price string replaces the earlier node.
                    if (jsonObject.has("keyword")) {
                        hashMap.put(jsonObject.getString("price"), new PriceNode(jsonObject.getString("price"), jsonObject.getString("shortcode"), jsonObject.getString("keyword"), ""));
                    }
                    else {
                        hashMap.put(jsonObject.getString("price"), new PriceNode(jsonObject.getString("price"), jsonObject.getString("shortcode"), "", ""));
                    }
                    // For prices "1000", "500" and "2000", lowestPrice becomes 500 and chargeArray
                    // becomes {1000, 500, 2000}. lowestPrice is reset from the first entry only
                    // when that entry is valid; otherwise the previous value carries into the
                    // comparisons.
                    final int priceValue = CommonUtil.parseInt(jsonObject.getString("price"), 0);
                    // keeps the lowest price of the list
                    if (i == 0) {
                        PayTaskManager.lowestPrice = priceValue;
                    }
                    if (priceValue < PayTaskManager.lowestPrice) {
                        PayTaskManager.lowestPrice = priceValue;
                    }
                    // contains boxes priceValue to an Integer, so duplicate values are skipped and
                    // the list keeps first-seen order.
                    if (!Client.m_hashPriceList.contains(priceValue)) {
                        Client.m_hashPriceList.add(Integer.valueOf(priceValue));
                    }
                    BlueManager.chargeArray[i] = priceValue;
                }
                else {
                    BlueManager.chargeArray[i] = 0;
                }
            }
            return hashMap;
        }
        catch (Exception e) {
            // Any parse error returns the nodes gathered so far and leaves chargeArray partly
            // filled.
            e.printStackTrace();
            return hashMap;
        }
    }
}
