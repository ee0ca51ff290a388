package com.ck.ysjx.module;

// registered for the page, which makes and drops objects of it through init and close
public class Test {
}
