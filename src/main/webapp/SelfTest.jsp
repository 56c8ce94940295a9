<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.cysalio.tools.SelfTest" %>
<%-- Self test (localhost only): SelfTest's two checks, Sigar and file access, each true when it passed. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Self Test</title>
</head>
<body>
<p>Sigar: <%= SelfTest.testSigar() %></p>
<p>File access: <%= SelfTest.testFileAccess() %></p>
</body>
</html>
