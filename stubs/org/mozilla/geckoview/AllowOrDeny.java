// Stand-in for GeckoView's type of the same name: the Gecko engine is on no registry here and can't run on a JVM.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
