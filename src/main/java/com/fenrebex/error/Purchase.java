package com.fenrebex.error;

/**
 * A finished purchase as the store reports it: its JSON and the store's signature of it.
 */
public class Purchase {

    private String originalJson;
    private String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
