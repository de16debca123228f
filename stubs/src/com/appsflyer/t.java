/* Stand-in for the attribution SDK's internal callback type that AppsFlyerLib$3 implements. */
package com.appsflyer;

import java.util.Map;

public final class t {
    public interface d {
        void ˊ(String errorMessage);

        void ˋ(Map<String, String> conversionData);
    }
}
