// Stand-in for the Sina cloud storage SDK, which no registry serves: the storage client interface.
package com.sina.cloudstorage.services.scs;

import com.sina.cloudstorage.services.scs.model.S3Object;

import java.io.IOException;

public interface SCS {
    S3Object getObject(String bucketName, String key) throws IOException;
}
