<%@ page contentType="text/html; charset=UTF-8" session="false" import="org.apache.commons.lang3.StringEscapeUtils" %>
<%-- Local secure mode page (localhost only): each form posts to SecureModeLocalServlet, which redirects back here. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Secure Mode</title>
</head>
<body>
<h1>Secure Mode</h1>
<%
	String message = request.getParameter("message");
	if (message != null && !message.isEmpty()) {
%>
<p><b><%= StringEscapeUtils.escapeHtml4(StringEscapeUtils.unescapeHtml4(message)) %></b></p>
<%
	}
%>

<h2>Certificate signing request</h2>
<p><a href="/secureModeLocal/getSigningRequest">Download the certificate signing request (PEM)</a></p>

<h2>Install signed certificate</h2>
<form method="post" action="/secureModeLocal/installCertificate" enctype="multipart/form-data">
	<input type="file" name="certificate" required>
	<input type="submit" value="Install">
</form>

<h2>Subject name</h2>
<form method="post" action="/secureModeLocal/setSubjectName">
	<input type="text" name="subname" required>
	<input type="submit" value="Set subject name">
</form>

<h2>Regenerate keys</h2>
<form method="get" action="/secureModeLocal/regenerateKeys">
	<input type="text" name="name" required>
	<input type="submit" value="Regenerate keys">
</form>

<h2>SSL</h2>
<form method="post" action="/secureModeLocal/restartSSL">
	<input type="submit" value="Restart SSL">
</form>
<form method="post" action="/secureModeLocal/deactivate">
	<input type="hidden" name="mode" value="ssl_deactivate">
	<input type="submit" value="Deactivate secure mode">
</form>
</body>
</html>
