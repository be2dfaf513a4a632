<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Integration not configured</title>
</head>
<body>
<h1>Integration not configured</h1>
<p>The integration is not configured, or the vendor has not accepted its consumer key and secret.
An administrator must complete the <a href="settings">settings page</a> before content can be added.</p>
</body>
</html>
