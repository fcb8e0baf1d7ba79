package com.zalritec.android.util;

public enum RequestMethod{
    
    /**
     * GET call
     */
    GET,
    /**
     * POST call
     */
    POST,
    /**
     * DELETE Call
     */
    DELETE,
    /**
     * MULTIPART Call
     */
    MULTIPART
}
