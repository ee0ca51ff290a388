package com.dalverex.cqgj;

/* 与com.ck.ysjx共用同一个环境：页面和MainActivity看到相同的对象和模块 */
public class JSEnv extends com.ck.ysjx.JSEnv
{
}
