package com.ralrevan.pipeline;

import java.util.HashMap;

/**
 * The company's settings that the licence entry KEY_COMPANY_CONFIG holds.
 */
public class CompanyConfig extends HashMap<String, Object> {
}
