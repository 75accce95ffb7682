/*
 * Turns exceptions from REST resources into HTTP responses. toResponse maps 403 and 405 errors to
 * fixed RestApiException constants and sends them, and any non-JAX-RS exception, to
 * createErrorResponse. That method builds a JSON body from the exception's status, type and
 * message, and answers anything that is not a RestApiException with the SERVER_ERROR response.
 */
package com.zenriza.repository.rest;

import com.torrimex.app.repository.repo.util.RestApiException;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps every exception reaching JAX-RS to a JSON error response, except the JAX-RS errors other
 * than 403 and 405, which keep their own response.
 */
public class ApplicationExceptionMapper implements ExceptionMapper<Exception> {
	
	private static Logger logger = LogManager.getLogger(ApplicationExceptionMapper.class);

	@Override
	public Response toResponse(Exception exception) {
		
		// Every exception is logged at debug level, and unexpected ones are also warned about in
		// createErrorResponse.
		logger.debug("Rest api error", exception);
		
		if (exception instanceof ForbiddenException) {
			return createErrorResponse(RestApiException.AUTH_FORBIDDEN);
		} else if (exception instanceof NotAllowedException) {
			return createErrorResponse(RestApiException.REST_NOT_ALLOWED);
		} else if (exception instanceof WebApplicationException) {
			// other JAX-RS errors, such as 404 for an unknown path or 415, keep their own response
			return ((WebApplicationException) exception).getResponse();
		} else {
			return createErrorResponse(exception);
		}
	}
	
	/**
	 * It is public and static, so the same error body can be built without a mapper instance; for
	 * example, AUTH_FORBIDDEN yields its own status code with its type and message as JSON.
	 */
	public static Response createErrorResponse(Exception e) {
		if (e instanceof RestApiException) {
			RestApiException ex = (RestApiException) e;
			return Response.status(ex.getReturnStatusCode())
					.entity(
							new RestApiJsonResponse(ex.getType(), ex.getMessage()).addError(ex).toJsonResponse())
					.build();
		} else {
			logger.warn("unexpected", e);
			return internalServerErrorResponse();
		}
	}

	/**
	 * This uses the same shape as the RestApiException branch, filled from the SERVER_ERROR
	 * constant.
	 */
	private static Response internalServerErrorResponse() {
		return Response.status(RestApiException.SERVER_ERROR.getReturnStatusCode())
				.entity(new RestApiJsonResponse(RestApiException.SERVER_ERROR.getType(), RestApiException.SERVER_ERROR.getMessage())
						.addError(RestApiException.SERVER_ERROR)
						.toJsonResponse())
				.build();
	}

}
