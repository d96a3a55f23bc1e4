// Stand-in for the Sina cloud storage SDK, which no registry serves: a downloaded object's content stream.
package com.sina.cloudstorage.services.scs.model;

import java.io.InputStream;

public class S3Object {
    private final InputStream objectContent;

    public S3Object(InputStream objectContent) {
        this.objectContent = objectContent;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
