<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<%-- Shown while SecureModeLocalServlet restarts the HTTPS connector; returns to SecureMode.jsp. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta http-equiv="refresh" content="5;url=/SecureMode.jsp">
<title>Restarting SSL</title>
</head>
<body>
<p>Restarting SSL. <a href="/SecureMode.jsp">Back to Secure Mode</a></p>
</body>
</html>
