// Stand-in for the config-service client, which no registry serves: one property read from the folder named by the
// system property cfgsvc.dir.
package com.flipkart.cfgsvc.blogic;

public class DProperty {
    /**
     * The property's text.
     */
    public String content;

    public DProperty(String content) {
        this.content = content;
    }
}
