/*
 * Holds encoded crash reports together with the store keys to delete after sending.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * Encoded crash reports and the store keys they came from, deleted once sent.
 */
public class ReportBatch {
    public byte[] payload;
    public ArrayList<String> keys;
}
