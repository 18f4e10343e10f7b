// Stand-in for the IDE's protocol request.
package org.jetbrains.jsonProtocol

interface Request<RESULT> { val methodName: String }
