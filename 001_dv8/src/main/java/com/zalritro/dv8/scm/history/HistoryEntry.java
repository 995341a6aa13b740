package com.zalritro.dv8.scm.history;

import static com.zalritro.dv8.scm.history.HistoryConstants.HISTORY_XMLNS;
import static java.util.Collections.unmodifiableCollection;
import static javax.xml.bind.annotation.XmlAccessType.FIELD;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specifies an XML/JSON serializable entry in a version control system history document.
 */
@XmlRootElement(name = "entry", namespace = HISTORY_XMLNS)
@XmlAccessorType(FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEntry implements Collection<HistoryPath> {
  /**
   * JAXB reads and writes the fields directly because of FIELD access, so setters are never called
   * during XML binding; id, date, committer, message and paths are the values marked required in
   * both formats.
   */
  @XmlAttribute(required = true)
  @JsonProperty(required = true)
  private String id;
  @XmlAttribute(required = true)
  @JsonProperty(required = true)
  private OffsetDateTime date;
  /**
   * Author, issue id, branch and source branch are optional in both XML and JSON and may be null.
   */
  @XmlAttribute
  private String author;
  @XmlAttribute(required = true)
  @JsonProperty(required = true)
  private String committer;
  @XmlAttribute(name = "issue-id")
  private String issueId;
  @XmlAttribute
  private String branch;
  @XmlElement(required = true, namespace = HISTORY_XMLNS)
  @JsonProperty(required = true)
  private String message;
  @XmlAttribute(name = "source-branch")
  private String sourceBranch;
  /**
   * XML nests each path as a "path" element inside a "paths" wrapper, while JSON names the same
   * list "files". Renaming either side breaks reading existing documents.
   */
  @XmlElementWrapper(name = "paths", namespace = HISTORY_XMLNS)
  @XmlElement(name = "path", required = true, namespace = HISTORY_XMLNS)
  @JsonProperty(value = "files", required = true)
  private final List<HistoryPath> paths = new ArrayList<>();

  /**
   * Specifies unique identifier for entry.
   *
   * @return unique identifier for entry
   */
  public String getId() {
    return id;
  }

  /**
   * Specifies unique identifier for entry.
   *
   * @param id unique identifier for entry
   */
  public void setId(final String id) {
    this.id = id;
  }

  /**
   * Specifies date associated with entry.
   *
   * @return date associated with entry
   */
  public OffsetDateTime getDate() {
    return date;
  }

  /**
   * Specifies date associated with entry.
   *
   * @param date date associated with entry
   */
  public void setDate(final OffsetDateTime date) {
    this.date = date;
  }

  /**
   * Specifies author of change encoded in entry.
   *
   * @return author of change encoded in entry
   */
  public String getAuthor() {
    return author;
  }

  /**
   * Specifies author of change encoded in entry.
   *
   * @param author author of change encoded in entry
   */
  public void setAuthor(final String author) {
    this.author = author;
  }

  /**
   * Specifies committer for change encoded in entry.
   *
   * @return committer for change encoded in entry
   */
  public String getCommitter() {
    return committer;
  }

  /**
   * Specifies committer for change encoded in entry.
   *
   * @param committer committer for change encoded in entry
   */
  public void setCommitter(final String committer) {
    this.committer = committer;
  }

  /**
   * Specifies issue identifier of issue resolved with entry.
   *
   * @return issue identifier of issue resolved with entry
   */
  public String getIssueId() {
    return issueId;
  }

  /**
   * Specifies issue identifier of issue resolved with entry.
   *
   * @param issueId issue identifier of issue resolved with entry
   */
  public void setIssueId(final String issueId) {
    this.issueId = issueId;
  }

  /**
   * Specifies branch information associated with change encoded in entry.
   *
   * @return branch information associated with change encoded in entry
   */
  public String getBranch() {
    return branch;
  }

  /**
   * Specifies branch information associated with change encoded in entry.
   *
   * @param branch branch information associated with change encoded in entry
   */
  public void setBranch(final String branch) {
    this.branch = branch;
  }

  /**
   * Specifies free-form message description of change encoded in entry.
   *
   * @return free-form message description of change encoded in entry
   */
  public String getMessage() {
    return message;
  }

  /**
   * Specifies free-form message description of change encoded in entry.
   *
   * @param message free-form message description of change encoded in entry
   */
  public void setMessage(final String message) {
    this.message = message;
  }

  /**
   * Specifies source branch information associated with change encoded in entry.
   *
   * @return source branch information associated with change encoded in entry
   */
  public String getSourceBranch() {
    return sourceBranch;
  }

  /**
   * Specifies source branch information associated with change encoded in entry.
   *
   * @param sourceBranch source branch information associated with change encoded in entry
   */
  public void setSourceBranch(final String sourceBranch) {
    this.sourceBranch = sourceBranch;
  }

  /**
   * Gets collection of paths specified in entry.
   *
   * @return collection of paths specified in entry
   */
  public Collection<HistoryPath> getPaths() {
    // This is a read-only view of the live list, so later changes through add or remove on the
    // entry show up in it. Changes through the view itself throw UnsupportedOperationException.
    return unmodifiableCollection(paths);
  }

  /**
   * All Collection methods delegate to the paths list, so the entry behaves as its own paths:
   * insertion order is kept and duplicates are allowed.
   */
  @Override
  public boolean add(final HistoryPath e) {
    return paths.add(e);
  }

  @Override
  public boolean addAll(final Collection<? extends HistoryPath> c) {
    return paths.addAll(c);
  }

  @Override
  public void clear() {
    paths.clear();
  }

  @Override
  public boolean contains(final Object o) {
    return paths.contains(o);
  }

  @Override
  public boolean containsAll(final Collection<?> c) {
    return paths.containsAll(c);
  }

  @Override
  public boolean isEmpty() {
    return paths.isEmpty();
  }

  @Override
  public Iterator<HistoryPath> iterator() {
    // Unlike getPaths, this iterator comes straight from the list, so its remove call changes the
    // entry.
    return paths.iterator();
  }

  @Override
  public boolean remove(final Object o) {
    return paths.remove(o);
  }

  @Override
  public boolean removeAll(final Collection<?> c) {
    return paths.removeAll(c);
  }

  @Override
  public boolean retainAll(final Collection<?> c) {
    return paths.retainAll(c);
  }

  @Override
  public int size() {
    return paths.size();
  }

  @Override
  public Object[] toArray() {
    return paths.toArray();
  }

  @Override
  public <T> T[] toArray(final T[] a) {
    return paths.toArray(a);
  }

  @Override
  public String toString() {
    // An entry "abc" with no paths prints as "[entry:abc []]". A null id prints as "null".
    return String.format("[entry:%s %s]", id, paths);
  }
}
