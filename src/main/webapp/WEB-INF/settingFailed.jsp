<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Settings saved, key not accepted</title>
</head>
<body>
<h1>Settings saved, key not accepted</h1>
<p>The settings were saved, but the vendor did not accept the consumer key and secret.
Check them and save again; until they are accepted no content can be linked or launched.</p>
<p><a href="settings">Back to the settings</a></p>
</body>
</html>
