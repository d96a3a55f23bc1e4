// Stand-in for the Sina cloud storage SDK, which no registry serves: the credentials type.
package com.sina.cloudstorage.auth;

public interface AWSCredentials {
}
