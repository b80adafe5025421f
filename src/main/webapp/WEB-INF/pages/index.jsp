<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Data management plans</title></head>
<body>
	<h1>Data management plans</h1>
	<ul>
		<li><a href="search">Search</a></li>
		<li><a href="catalog">Catalog</a></li>
		<li><a href="upload">Upload a definition or a plan</a></li>
	</ul>
</body>
</html>
