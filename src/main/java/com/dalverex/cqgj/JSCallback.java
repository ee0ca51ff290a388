package com.dalverex.cqgj;

/* 与com.ck.ysjx共用同一套回调 */
public class JSCallback extends com.ck.ysjx.JSCallback
{
}
