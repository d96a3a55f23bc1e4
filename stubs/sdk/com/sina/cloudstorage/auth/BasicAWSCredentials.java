// Stand-in for the Sina cloud storage SDK, which no registry serves: an access key and secret key
// pair; the stand-in client sends unsigned requests, so the keys are not kept.
package com.sina.cloudstorage.auth;

public class BasicAWSCredentials implements AWSCredentials {
    public BasicAWSCredentials(String accessKey, String secretKey) {
    }
}
