/*
 * Defines four one-letter string codes as shared interface constants.
 */
package com.netease.mam.agent.util;

public interface ReportCodes {
    String CODE_H = "H";
    String CODE_I = "I";
    String CODE_D = "D";
    String CODE_L = "L";
}
