<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Add a course link</title>
</head>
<body>
<h1>Add a course link</h1>

<h2>Courses already linked here</h2>
<c:choose>
  <c:when test="${empty existingContent}">
    <p>No course is linked to this course yet.</p>
  </c:when>
  <c:otherwise>
    <table border="1" cellpadding="4" cellspacing="0">
      <tr><th>Title</th><th>ISBN</th><th>Section</th><th>Gradebook prefix</th><th>Resource types</th></tr>
      <c:forEach var="link" items="${existingContent}">
        <tr>
          <td><c:out value="${link.title}"/></td>
          <td><c:out value="${link.isbn}"/></td>
          <td><c:out value="${link.section == '0' ? 'all' : link.section}"/></td>
          <td><c:out value="${link.prefix}"/></td>
          <td><c:out value="${empty link.resourceTypes ? 'all' : link.resourceTypes}"/></td>
        </tr>
      </c:forEach>
    </table>
  </c:otherwise>
</c:choose>

<c:choose>
  <c:when test="${not configuredAndValidated}">
    <p>The integration is not configured, or the vendor has not accepted its consumer key and secret.
    An administrator must complete the <a href="settings">settings page</a> before a course can be linked.</p>
  </c:when>
  <c:when test="${empty courseList}">
    <p>The vendor lists no course for this site.</p>
  </c:when>
  <c:otherwise>
    <h2>Link a course</h2>
    <form id="courseForm" method="post" action="createcourse" data-products="${fn:escapeXml(productsResponse)}">
      <input type="hidden" name="course_id" value="<c:out value='${course_id}'/>">
      <input type="hidden" name="parent_id" value="<c:out value='${content_id}'/>">
      <input type="hidden" name="selected_title" id="selectedTitle" value="<c:out value='${courseList[0].title}'/>">
      <input type="hidden" name="selected_section_name" id="selectedSectionName" value="">
      <input type="hidden" name="allowed_resource_types" id="allowedTypes" value="">
      <input type="hidden" name="selected_columns" id="selectedColumns" value="">

      <p><label>Course<br>
        <select name="selected_isbn" id="isbn">
          <c:forEach var="course" items="${courseList}">
            <option value="<c:out value='${course.isbn}'/>"><c:out value="${course.title}"/></option>
          </c:forEach>
        </select></label></p>

      <p><label>Section<br>
        <select name="startsection" id="section">
          <option value="0">All sections</option>
        </select></label></p>

      <fieldset id="columnsBox" hidden>
        <legend>Gradebook columns (resources of the section)</legend>
        <div id="columnsList"></div>
      </fieldset>

      <fieldset>
        <legend>Resource types that get gradebook columns</legend>
        <label><input type="checkbox" class="rtype" value="V" checked> Videos</label>
        <label><input type="checkbox" class="rtype" value="D" checked> Demos</label>
        <label><input type="checkbox" class="rtype" value="T" checked> Text lessons</label>
        <label><input type="checkbox" class="rtype" value="E" checked> Exams</label>
        <label><input type="checkbox" class="rtype" value="S" checked> Labs</label>
      </fieldset>

      <p><label>Gradebook prefix<br>
        <input type="text" name="prefix" size="30" value=""></label></p>

      <c:choose>
        <c:when test="${activationAndLicenses}">
          <fieldset>
            <legend>Access</legend>
            <label><input type="radio" name="activation_codes" value="true" checked> Students enter activation codes</label><br>
            <label><input type="radio" name="activation_codes" value="false"> Students use licences</label>
          </fieldset>
        </c:when>
        <c:otherwise>
          <input type="hidden" name="activation_codes" value="${allowActivationCodes ? 'true' : 'false'}">
        </c:otherwise>
      </c:choose>

      <p id="formError" style="color:#b00"></p>
      <p><button type="submit">Add course link</button></p>
    </form>
    <script>
    (function () {
      var form = document.getElementById('courseForm');
      var data = {};
      try { data = JSON.parse(form.getAttribute('data-products')) || {}; } catch (e) { data = {}; }
      var isbnSel = document.getElementById('isbn');
      var sectionSel = document.getElementById('section');
      var columnsBox = document.getElementById('columnsBox');
      var columnsList = document.getElementById('columnsList');

      function sectionsOf(isbn) {
        var list = data.Isbns || [];
        for (var i = 0; i < list.length; i++) {
          if (list[i].Isbn === isbn) { return list[i].Sections || []; }
        }
        return [];
      }
      function currentSection() {
        var sections = sectionsOf(isbnSel.value);
        for (var i = 0; i < sections.length; i++) {
          if (String(sections[i].SectionNumber) === sectionSel.value) { return sections[i]; }
        }
        return null;
      }
      function fillColumns() {
        var section = currentSection();
        columnsList.textContent = '';
        document.getElementById('selectedSectionName').value = section ? section.SectionName : '';
        var children = section ? (section.Children || []) : [];
        columnsBox.hidden = children.length === 0;
        for (var i = 0; i < children.length; i++) {
          var label = document.createElement('label');
          var box = document.createElement('input');
          box.type = 'checkbox';
          box.className = 'column';
          box.value = children[i].guid;
          box.checked = true;
          label.appendChild(box);
          label.appendChild(document.createTextNode(' ' + children[i].title + ' (' + children[i].type + ', ' + children[i].possPoints + ' points)'));
          columnsList.appendChild(label);
          columnsList.appendChild(document.createElement('br'));
        }
      }
      function fillSections() {
        var option = isbnSel.options[isbnSel.selectedIndex];
        document.getElementById('selectedTitle').value = option ? option.text : '';
        while (sectionSel.options.length > 1) { sectionSel.remove(1); }
        var sections = sectionsOf(isbnSel.value);
        for (var i = 0; i < sections.length; i++) {
          sectionSel.add(new Option(sections[i].SectionNumber + ' ' + sections[i].SectionName, sections[i].SectionNumber));
        }
        sectionSel.value = '0';
        fillColumns();
      }
      function joinChecked(selector) {
        var boxes = form.querySelectorAll(selector);
        var values = [];
        for (var i = 0; i < boxes.length; i++) { if (boxes[i].checked) { values.push(boxes[i].value); } }
        return { values: values, all: values.length === boxes.length };
      }

      isbnSel.addEventListener('change', fillSections);
      sectionSel.addEventListener('change', fillColumns);
      form.addEventListener('submit', function (event) {
        var error = document.getElementById('formError');
        var types = joinChecked('input.rtype');
        var columns = joinChecked('input.column');
        if (types.values.length === 0) {
          error.textContent = 'Choose at least one resource type.';
          event.preventDefault();
          return;
        }
        if (sectionSel.value !== '0' && columns.values.length === 0 && !columnsBox.hidden) {
          error.textContent = 'Choose at least one gradebook column.';
          event.preventDefault();
          return;
        }
        document.getElementById('allowedTypes').value = types.all ? '' : types.values.join(',');
        document.getElementById('selectedColumns').value = columns.all ? '' : columns.values.join(',');
      });
      fillSections();
    })();
    </script>
  </c:otherwise>
</c:choose>
</body>
</html>
