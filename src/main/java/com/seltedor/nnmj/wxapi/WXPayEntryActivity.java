package com.seltedor.nnmj.wxapi;

/** The activity that WeChat starts with a payment's answer; WXEntryActivity handles it. */
public class WXPayEntryActivity extends WXEntryActivity {
}
