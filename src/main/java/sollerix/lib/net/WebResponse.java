/*
 * Carries the outcome of an HTTP call: a StatusCodeType plus either a trimmed body or, for the
 * single-string constructor, a trimmed error with status Error. Null text becomes an empty string
 * before trimming.
 */
package sollerix.lib.net;

public class WebResponse {

    private final StatusCodeType statusCode;
    /**
     * Starts as the empty string, so a response built with the error constructor still returns ""
     * here.
     */
    private String responseString = "";
    /**
     * Stays null when either status constructor is used.
     */
    private String error;

    public enum StatusCodeType {
        Error(-1),

        Unknown(0),
        /**
         * Shares code 0 with Unknown, which is declared first, so getValue never returns this
         * value; it is reached only by naming it.
         */
        NoConnection(0),
        InvalidUrl(1),

        OK(200),
        Created(201),
        Accepted(202),
        NonAuthoritative(203),
        NoContent(204),
        PartialContent(206),

        Found(302),

        BadRequest(400),
        Unauthorized(401),
        PaymentRequired(402),
        Forbidden(403),
        NotFound(404),
        MethodNotAllowed(405),
        NotAcceptabled(406),
        RequestTimeout(408),
        Gone(410),
        UnsupportedMediaType(415),
        AuthenticationTimeout(419),
        TooManyRequests(429),

        NoResponse(444),

        Redirect(451),

        InternalServerError(500),
        NotImplemented(501),
        BadGateway(502),
        ServiceUnavailable(503);

        private final int intValue;

        StatusCodeType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches. An
         * input of 0 yields Unknown, and an unlisted code such as 301 also falls through to
         * Unknown.
         */
        public static StatusCodeType getValue(int intValue) {
            for (StatusCodeType statusCodeType : StatusCodeType.values())
                if (statusCodeType.getIntValue() == intValue)
                    return statusCodeType;
            return Unknown;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    public WebResponse(int statusCode, String responseString) {
        this(StatusCodeType.getValue(statusCode), responseString);
    }

    public WebResponse(StatusCodeType statusCode, String responseString) {
        this.statusCode = statusCode;
        if (responseString == null)
            responseString = "";
        this.responseString = responseString.trim();
    }

    public WebResponse(String error) {
        this.statusCode = StatusCodeType.Error;
        if (error == null)
            error = "";
        this.error = error.trim();
    }

    public StatusCodeType getStatusCode() {
        return statusCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public String getError() {
        return error;
    }
}
