package com.selrifen.jcp.generated;

/**
 * Stand-in for the code protector's runtime loader (fcam). The protector moved method bodies into a
 * native library that this repository does not hold; those bodies are Java here, so there is
 * nothing to load.
 */
public class fcam {
    public static void initialize() {
    }
}
