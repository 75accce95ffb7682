/*
 * Builds the JSON text of a REST API reply from a status, a message and a list of errors. A
 * response is constructed with its status and message, addError is called any number of times to
 * append errors, and toJsonResponse then serializes everything into one string. Each stored error
 * holds a code, a message and a list of sub-errors, which are written next to it in the output
 * array.
 */
package com.zenriza.repository.rest;

import com.torrimex.app.repository.repo.util.RestApiException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestApiJsonResponse {

    private String message;
    private String status;
    private ArrayList<RestApiJsonResponseError> errors;
    private RestApiException restError;
    private static String STATUS_SUCCESS = "success";
    private static String STATUS_ERROR = "error";
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * errors starts empty, so a response with no addError calls still serializes an "errors" key
     * holding an empty array.
     */
    public RestApiJsonResponse(String status, String message) {
        this.message = message;
        this.status = status;
        this.errors = new ArrayList<RestApiJsonResponseError>();
    }

    /**
     * Only the most recently added exception is kept in restError; each entry in errors keeps its
     * own sub-errors. The method returns this so calls can be chained.
     */
    public RestApiJsonResponse addError(RestApiException error){
        this.restError = error;
        this.errors.add(new RestApiJsonResponseError(error.getMessage(),error.getCode(),error.getSubError()));
        return this;
    }

    public String toJsonResponse(){
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", this.status);
            obj.put("message", this.message);
            JSONArray ja = new JSONArray();
            for (RestApiJsonResponseError error : this.errors) {
                JSONObject jsonError = new JSONObject();
                jsonError.put("code", error.getCode());
                jsonError.put("message", error.getMessage());
                // Sub-errors go into their own array, added to the output as an element just
                // before the parent error rather than inside it; one error with two sub-errors
                // gives errors: [[{sub1},{sub2}], {error}].
                if(!error.subError.isEmpty()){
                    JSONArray sub = new JSONArray();
                    for (RestApiException subError : error.subError){
                        JSONObject jsonSubError = new JSONObject();
                        jsonSubError.put("code", subError.getCode());
                        jsonSubError.put("message", subError.getMessage());
                        sub.put(jsonSubError);
                    }
                    ja.put(sub);
                }
                ja.put(jsonError);
            }
            obj.put("errors",ja);
            return obj.toString();
        } catch (Exception e){
        	logger.warn("unexpected", e);
            return "";
        }
    }

    /**
     * The inner class has no getter for subError, so toJsonResponse reads the field directly.
     */
    public class RestApiJsonResponseError{

        private String message;
        private String code;
        private List<RestApiException> subError;

        public RestApiJsonResponseError(String message, String code, List<RestApiException> subError) {
            this.message = message;
            this.code = code;
            this.subError = subError;
        }

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }
    }
}
