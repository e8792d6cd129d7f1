// Stand-in for the AICore SDK (not served by any registry here): the GenerativeAIException
// kinds that GenerativeAIException.from maps an SDK failure to.
package com.google.ai.edge.aicore

public class DownloadException(message: String?, cause: Throwable? = null, errorCode: Int) :
 GenerativeAIException(message, cause, errorCode)

public class InferenceException(message: String?, cause: Throwable? = null, errorCode: Int) :
 GenerativeAIException(message, cause, errorCode)

public class PreparationException(message: String?, cause: Throwable? = null, errorCode: Int) :
 GenerativeAIException(message, cause, errorCode)

public class ConnectionException(message: String?, cause: Throwable? = null, errorCode: Int) :
 GenerativeAIException(message, cause, errorCode)

public class UnknownException(message: String?, cause: Throwable? = null, errorCode: Int) :
 GenerativeAIException(message, cause, errorCode)
