/*
 * Base type for configuration objects that are read from and written back to W3C DOM elements.
 * Each object carries a namespace, a local name, optional security properties, markup items and
 * the comment text found on its source element. Subclasses build child objects from a parent
 * element through the factory helpers, which record parse problems as construction messages
 * instead of throwing; validate later folds those messages into its results. Output goes through
 * append, which pushes the target parent onto a per-thread stack so that createElement, and any
 * appends a subclass makes from firstContent, can reuse a namespace prefix already declared higher
 * up. Static shared state is the suppressed-namespace set, guarded by a read/write lock, and one
 * XPathFactory that is used under synchronization to hand out namespace-aware XPath objects.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.ConfigBase;
import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInvalidObjectException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIdSupplier;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.markup.MarkupContainer;
import internal.atlaslite.jcce.markup.MarkupGroup;
import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ConstructionMessage;
import internal.atlaslite.jcce.validation.ConstructionMessagesImpl;
import internal.atlaslite.jcce.validation.HasConstructionMessages;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationEngine;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.exception.XmlAttributeInvalidException;
import internal.atlaslite.jcce.xml.exception.XmlAttributeMissingException;
import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.exception.XmlElementTextMissingException;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XMLBase extends ConfigBase
        implements HasSecurityProperties, CanAppend, Markupable, Serializable, HasLoggableName, HasIsEmpty
{
    /**
     * Fixed namespaces for the xml, xsi and xsd prefixes; each public Namespace constant pairs a
     * URI with its usual prefix.
     */
    private static final NamespacePrefix XML_NS_PFX = NamespacePrefix.get("xml");
    private static final NamespaceURI XML_NS_URI = NamespaceURI.get("http://www.w3.org/XML/1998/namespace");
    public static final Namespace XML_NS = Namespace.get(XML_NS_URI, XML_NS_PFX);
    private static final NamespacePrefix XSI_NS_PREFIX = NamespacePrefix.get("xsi");
    private static final NamespaceURI XSI_NS_URI = NamespaceURI.get("http://www.w3.org/2001/XMLSchema-instance");
    public static final Namespace XSI_NS = Namespace.get(XSI_NS_URI, XSI_NS_PREFIX);
    /**
     * Local name of the xsi type attribute, meant to be paired with XSI_NS.
     */
    public static final String ATTR_XSI_TYPE = "type";
    private static final NamespacePrefix XSD_NS_PREFIX = NamespacePrefix.get("xsd");
    private static final NamespaceURI XSD_NS_URI = NamespaceURI.get("http://www.w3.org/2001/XMLSchema");
    public static final Namespace XSD_NS = Namespace.get(XSD_NS_URI, XSD_NS_PREFIX);
    /**
     * Cookie values for postProcess; the base postProcess ignores both of its arguments.
     */
    public static final Integer POSTPROCESS_ENCRYPT = new Integer(1);
    public static final Integer POSTPROCESS_DECRYPT = new Integer(2);
    public static final Object POSTPROCESS_NOCOOKIE = null;
    protected static final String MISSING_ATTR_MSG = "Missing or empty \"{0}\" attribute.";
    /**
     * Assigned once in the static initializer and only used inside a synchronized block, because
     * XPathFactory instances are not thread-safe.
     */
    private static final XPathFactory XPATH_FACTORY;
    /**
     * Guards g_suppressedNamespaces only; reads take the read lock and additions take the write
     * lock.
     */
    private static final ReadWriteLock LOCK = new ReadWriteLock();
    /**
     * Ordered by namespace URI alone, so two namespaces with the same URI but different prefixes
     * count as one entry; the identity check returns 0 for the same instance without comparing
     * URIs.
     */
    private static final Collection<Namespace> g_suppressedNamespaces = new TreeSet<>(new Comparator<Namespace>() {
        public int compare(Namespace o1, Namespace o2) {
            if(o1 == o2) return 0;
            return o1.getURI().compareTo(o2.getURI());
        }
    });
    /**
     * Per-thread stack of the parents currently being appended to, innermost first; append creates
     * it on demand and removes it from the thread once it becomes empty.
     */
    private static final ThreadLocal<Deque<Node>> g_parentStack = new ThreadLocal<>();
    private final Namespace m_namespace;
    private final Element m_element;
    /**
     * Null when a name-based constructor was given no properties; the element-based constructors
     * substitute an empty Properties instead.
     */
    private final Properties m_SecurityProperties;
    /**
     * Created lazily by addMarkupItem or taken from the copy constructor's source; the markup
     * getters return null while it is unset.
     */
    private MarkupContainer m_markup;
    /**
     * Created lazily by getConstructionMessages so that objects without problems never allocate
     * it.
     */
    private HasConstructionMessages m_constructionMessages = null;
    /**
     * Text of the comment children read from the source element; createElement writes them out
     * again and buildString lists them. It stays null for objects built from a name.
     */
    private Collection<String> m_cComments;
    /**
     * MessageFormat patterns; each doubled single quote prints one literal quote around the
     * argument, so {0} = "a" yields 'a'.
     */
    private static final String MSG_MISSING_ATTR = "Missing required attribute \'\'{0}\'\'";
    private static final String MSG_MISSING_CONTENT = "Missing required text content.";
    private static final String MSG_INVALID_INTEGER_ATTR = "The attribute \'\'{0}\'\' must be a valid integer value (found \'\'{1}\'\').";
    private static final String MSG_INVALID_DATE_ATTR = "The attribute \'\'{0}\'\' must be a valid date value (found \'\'{1}\'\').";

    /**
     * Ignores null. Otherwise it adds the namespace under the write lock, and from then on
     * buildString omits the URI of any object in a namespace with that URI. The lock state is
     * closed in finally; if the add threw, a failure from close is attached as suppressed so the
     * original exception still propagates.
     */
    public static void addSuppressedNamespace(Namespace ns) {
        if(ns != null) {
            ReadWriteLock.LockState state = LOCK.lockForWrite();
            Throwable failure = null;

            try {
                g_suppressedNamespaces.add(ns);
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                if(state != null) {
                    if(failure != null) {
                        try {
                            state.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                    } else {
                        state.close();
                    }
                }
            }
        }

    }

    /**
     * Returns false for null without taking the lock; otherwise it checks membership under the
     * read lock, matching by URI as the set's comparator does.
     */
    private static boolean isNamespaceSuppressed(Namespace ns) {
        if(ns != null) {
            ReadWriteLock.LockState lock = LOCK.lockForRead();
            Throwable failure = null;

            boolean suppressed;
            try {
                suppressed = g_suppressedNamespaces.contains(ns);
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                if(lock != null) {
                    if(failure != null) {
                        try {
                            lock.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                    } else {
                        lock.close();
                    }
                }

            }

            return suppressed;
        } else {
            return false;
        }
    }

    /**
     * Name-based construction has no element, so validation items are never gathered for it and it
     * has no captured comments.
     */
    protected XMLBase(String typeIdentifier, Namespace namespace) {
        this(typeIdentifier, namespace, null);
    }

    protected XMLBase(String typeIdentifier, Namespace namespace, Properties securityProperties) {
        super(typeIdentifier);
        // Falls back to Namespace.NULL so getNamespace and createElement never see a null
        // namespace from this path.
        this.m_namespace = namespace != null?namespace:Namespace.NULL;
        this.m_SecurityProperties = securityProperties;
        this.m_element = null;
    }

    protected XMLBase(QName qname) {
        this(qname, null);
    }

    /**
     * Takes the local name and namespace from the QName, so qname must not be null.
     */
    protected XMLBase(QName qname, Properties securityProperties) {
        this(qname.getLocalName(), qname.getNamespace(), securityProperties);
    }

    protected XMLBase(Element element) {
        this(element, null);
    }

    protected XMLBase(Element element, Properties securityProperties) {
        this(element, null, null, securityProperties);
    }

    protected XMLBase(Element element, String typeIdentifier, Namespace namespace) {
        this(element, typeIdentifier, namespace, null);
    }

    protected XMLBase(Element element, String typeIdentifier, Namespace namespace, Properties securityProperties) {
        // The type identifier falls back to the element's local name when the argument is
        // undefined; because element is dereferenced here, it must not be null.
        super(StringUtil.isDefined(typeIdentifier)?typeIdentifier:element.getLocalName());
        this.m_element = element;
        // When no namespace is given, the namespace is taken from the element itself.
        if(namespace == null) {
            namespace = XMLUtil.getNamespace(element);
        }

        this.m_namespace = namespace;
        this.m_markup = null;
        this.m_SecurityProperties = securityProperties != null?securityProperties:new Properties();
        // The comment children are captured at construction and written out again later by
        // createElement.
        this.m_cComments = XMLUtil.getChildComments(element, 1);
    }

    protected XMLBase(XMLBase other) {
        this(other, null, null);
    }

    /**
     * Makes a copy that may be renamed or moved to another namespace. Security properties go
     * through PropertiesUtil.copy, the markup container through its copy constructor, and the
     * source element is imported into a fresh document.
     */
    protected XMLBase(XMLBase other, String typeIdentifier, Namespace namespace) {
        super(other, typeIdentifier);
        this.m_namespace = namespace != null?namespace:other.getNamespace();
        this.m_SecurityProperties = PropertiesUtil.copy(other.getSecurityProperties());
        if(other.getMarkupContainer() != null) {
            this.m_markup = new MarkupContainer(other.getMarkupContainer());
        }

        Element newElement = null;
        if(other.getElement() != null) {
            // A fresh document is used so that the copy's element does not belong to the source
            // object's document.
            Document document = XMLUtil.newDocument();
            // When both the local name and the namespace match the source element, a deep import
            // reproduces it as it is.
            if(this.getLocalName().equals(other.getElement().getLocalName()) && this.getNamespace().equals(XMLUtil.getNamespace(other.getElement()))) {
                newElement = (Element)document.importNode(other.getElement(), true);
            } else {
                // Name differs from the source element: rebuild it and copy attributes and children
                newElement = XMLUtil.createElementNS(document, this.getNamespace(), this.getLocalName());
                // Attributes are imported one by one onto the renamed element; the children are
                // then imported deeply in document order.
                Iterator attrIterator = XPathCollections.fromNamedNodeMap(other.getElement().getAttributes()).iterator();

                while(attrIterator.hasNext()) {
                    Attr node = (Attr)attrIterator.next();
                    newElement.setAttributeNode((Attr)document.importNode(node, true));
                }

                for(Node child = other.getElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                    newElement.appendChild(document.importNode(child, true));
                }
            }

            // Comments are read again from the new element. When the source has no element,
            // m_cComments stays null and m_element becomes null.
            this.m_cComments = XMLUtil.getChildComments(newElement, 1);
        }

        this.m_element = newElement;
    }

    public QName getQName() {
        return new QName(this.getLocalName(), this.getNamespace());
    }

    /**
     * Lazily creates the message holder; the factory helpers and attribute readers below all add
     * to it.
     */
    public HasConstructionMessages getConstructionMessages() {
        if(null == this.m_constructionMessages) {
            this.m_constructionMessages = new ConstructionMessagesImpl();
        }

        return this.m_constructionMessages;
    }

    /**
     * Casts the collection from newCollection, so the result may be the immutable
     * Collections.emptyList when no child matches.
     */
    protected <T extends XMLBase> List<T> newList(Element parent, XMLBaseFactory<T> factory) {
        return (List)this.newCollection(parent, factory, ArrayList.class);
    }

    /**
     * Same as newList, returned as a Collection.
     */
    protected <T extends XMLBase> Collection<T> newCollection(Element parent, XMLBaseFactory<T> factory) {
        return this.newList(parent, factory);
    }

    /**
     * Collects children whose namespace and local name fit the factory, keeping those accepted by
     * factory.matches. The collection class is instantiated reflectively, and only when at least
     * one child has the right name. If instantiation fails, the exception becomes a construction
     * message and an empty list is returned.
     */
    protected <T extends XMLBase> Collection<T> newCollection(Element parent, XMLBaseFactory<T> factory, Class<? extends Collection> clsCollection) {
        Collection collection = null;
        Collection elements = XMLUtil.getChildElementsNS(parent, factory.getNamespace(), factory.getLocalName());
        if(!elements.isEmpty()) {
            try {
                collection = clsCollection.newInstance();
                Iterator iterator = elements.iterator();

                while(iterator.hasNext()) {
                    Element element = (Element)iterator.next();
                    if(factory.matches(element)) {
                        collection.add(factory.newInstance(element));
                    }
                }
            } catch (InstantiationException | IllegalAccessException ex) {
                this.getConstructionMessages().addConstructionMessage(ex);
            }
        }

        // An empty immutable list also comes back when children exist but none pass
        // factory.matches, because a non-null collection is still returned in that case.
        return collection != null?collection:Collections.emptyList();
    }

    @SafeVarargs
    protected final <T extends XMLBase> Collection<? extends T> newCollection(Element parent, XMLBaseFactory<? extends T>... factories) {
        return this.newCollection(parent, ArrayList.class, factories);
    }

    /**
     * Turns the parent's child elements, in document order, into objects; each element goes to the
     * first factory whose QName matches it.
     */
    @SafeVarargs
    protected final <T extends XMLBase> Collection<? extends T> newCollection(Element parent, Class<? extends Collection> clsCollection, XMLBaseFactory<? extends T>... factories) {
        // A null parent, or one with no child nodes at all, yields an empty list at once.
        if(parent != null && parent.getFirstChild() != null) {
            Collection collection = null;
            Iterator childIterator = XMLUtil.getChildElements(parent).iterator();

            while(childIterator.hasNext()) {
                Element elem = (Element)childIterator.next();
                QName qName = XMLUtil.getQName(elem);
                // Only the first matching factory is used, and elements that match no factory are
                // skipped. For example, with factories for A and B and children A, C, B, A, the
                // result holds A, B, A in that order.
                for(int index = 0; index < factories.length; ++index) {
                    XMLBaseFactory factory = factories[index];
                    if(qName.matches(factory.getQName())) {
                        if(collection == null) {
                            try {
                                // The collection is created only on the first match, so a parent
                                // with no matching children never instantiates clsCollection.
                                collection = clsCollection.newInstance();
                            } catch (InstantiationException | IllegalAccessException ex) {
                                this.getConstructionMessages().addConstructionMessage(ex);
                                // Failing to create the collection records the error and stops at
                                // once; nothing has been collected at that point.
                                return Collections.emptyList();
                            }
                        }

                        collection.add(factory.newInstance(elem));
                        break;
                    }
                }
            }

            return collection != null?collection:Collections.emptyList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Optional child: returns null when getChildElementNS finds no element or when factory.matches
     * rejects the one it finds.
     */
    protected <T extends XMLBase> T newInstance(Element parent, XMLBaseFactory<T> factory) {
        T t = null;
        Element child = XMLUtil.getChildElementNS(parent, factory.getNamespace(), factory.getLocalName());
        if(child != null && factory.matches(child)) {
            t = factory.newInstance(child);
        }

        return t;
    }

    /**
     * Required child: when it is absent, or present but rejected by factory.matches, a
     * construction error naming the qualified element is recorded and null is returned instead of
     * throwing.
     */
    protected <T extends XMLBase> T newRequiredInstance(Element parent, XMLBaseFactory<T> factory) {
        T t = null;

        try {
            Element e = XMLUtil.t_getChildElementNS(parent, factory.getNamespace(), factory.getLocalName());
            if(factory.matches(e)) {
                t = factory.newInstance(e);
            } else {
                // A rejected element is reported through the same exception as a missing one, so
                // both cases produce the same message.
                throw new XmlElementMissingException(Level.SEVERE, factory.getLocalName());
            }
        } catch (XmlElementMissingException ex) {
            this.getConstructionMessages().addConstructionError("Missing required element " + factory.getNamespace().constructQName(factory.getLocalName()));
        }

        return t;
    }

    /**
     * Scans the children with the factory's name and returns the first whose unqualified type
     * attribute equals the factory's type value; if none matches, it returns null.
     */
    protected <E extends ConfigListEntry, T extends ConfigList<E>> T newInstance(Element parent, ConfigListFactory<E, T> factory) {
        Collection children = XMLUtil.getChildElementsNS(parent, factory.getNamespace(), factory.getLocalName());
        T t = null;
        Iterator childIterator = children.iterator();

        while(childIterator.hasNext()) {
            Element elem = (Element)childIterator.next();
            String attrValue = XMLUtil.getAttributeNS(elem, Namespace.NULL, factory.getTypeAttributeName());
            // Comparing in this order keeps a missing attribute from matching even when the
            // expected value is null.
            if(attrValue != null && attrValue.equals(factory.getTypeAttributeValue())) {
                t = factory.newInstance(elem);
                break;
            }
        }

        return t;
    }

    /**
     * Returns null for a null name or when this object has no security properties.
     */
    public Object getProperty(String propName) {
        return propName != null && this.m_SecurityProperties != null?this.m_SecurityProperties.get(propName):null;
    }

    public Namespace getNamespace() {
        return this.m_namespace;
    }

    /**
     * The local name and the type identifier are the same value, so renaming happens only through
     * the constructors.
     */
    public String getLocalName() {
        return this.getTypeIdentifier();
    }

    public String getTagNameForDisplay() {
        return this.getNamespace().constructQName(this.getLocalName());
    }

    public Element getElement() {
        return this.m_element;
    }

    public Properties getSecurityProperties() {
        return this.m_SecurityProperties;
    }

    protected MarkupContainer getMarkupContainer() {
        return this.m_markup;
    }

    /**
     * Rejects null or undefined values with an IllegalArgumentException that names the parameter.
     */
    protected final void validateParameter(String parameterValue, String parameterDescription) throws IllegalArgumentException {
        if(!StringUtil.isDefined(parameterValue)) {
            throw new IllegalArgumentException("Parameter " + parameterDescription + " may not be null or empty");
        }
    }

    /**
     * Default is never empty; subclasses that override this can be skipped by appendIfNotEmpty.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Builds this object's element in the given document, creating a new document when none is
     * passed. It then writes out the captured comments and hands the element to firstContent for
     * subclass content.
     */
    public Element createElement(Document document) {
        if(null == document) {
            document = XMLUtil.newDocument();
        }

        Namespace ns = this.getNamespace();
        Namespace scopedNs = null;
        // Reuse a namespace already declared on one of the parents being appended to
        if(this.isOptimizeQualifiedName() && !Namespace.NULL.equals(ns)) {
            // The stack is filled by append; when createElement is called directly, the stack is
            // null and the namespace is used as it is.
            Deque s = g_parentStack.get();
            // peek returns null both when the stack is empty and when the innermost parent is
            // null, as with append(null), and no scope search is done in either case.
            if(s != null && s.peek() != null) {
                Iterator parentIterator = s.iterator();

                while(parentIterator.hasNext()) {
                    Node parent = (Node)parentIterator.next();
                    scopedNs = XMLUtil.getInScopeNamespace(parent, ns);
                    if(scopedNs != null) {
                        ns = scopedNs;
                        break;
                    }
                }
            }
        }

        Element element = XMLUtil.createElementNS(document, ns, this.getLocalName());
        // A declaration is added only when no parent already had the namespace in scope, the
        // subclass turns on auto-declaration, and the namespace is not NULL.
        if(scopedNs == null && this.getAutoAddNamespaceDeclaration() && !Namespace.NULL.equals(ns)) {
            XMLUtil.declareNamespace(element, ns);
        }

        // Comments are appended before firstContent runs, so they come first among the element's
        // children.
        if(!CollectionUtil.isEmpty(this.m_cComments)) {
            Iterator commentIterator = this.m_cComments.iterator();

            while(commentIterator.hasNext()) {
                String c = (String)commentIterator.next();
                Comment comment = document.createComment(c);
                element.appendChild(comment);
            }
        }

        this.firstContent(element);
        return element;
    }

    /**
     * Hook for subclasses to fill the new element; it does nothing here.
     */
    protected void firstContent(Element element) {
    }

    /**
     * Creates this object's element in the parent's owner document and attaches it. With a null
     * parent, the element becomes the document element only if the document has none yet;
     * otherwise it is returned unattached.
     */
    public Element append(Node parent) {
        Document document = XMLUtil.getOwnerDocument(parent);
        Deque s = g_parentStack.get();
        if(s == null) {
            g_parentStack.set(s = new LinkedList());
        }

        Element result;
        try {
            // The parent is pushed before createElement, so the namespace lookup and any nested
            // appends during firstContent can see it.
            s.push(parent);
            Element e = this.createElement(document);
            if(parent != null) {
                parent.appendChild(e);
            } else if(null == document.getDocumentElement()) {
                document.appendChild(e);
            }

            result = e;
        } finally {
            // Popping in finally keeps the stack balanced even when creation throws; removing the
            // empty stack drops the thread-local value once the outermost append returns.
            s.pop();
            if(s.isEmpty()) {
                g_parentStack.remove();
            }

        }

        return result;
    }

    /**
     * Null collections are ignored; a non-null one is handed to the Iterable overload.
     */
    protected static void append(Element parent, Collection<? extends CanAppend> items) {
        if(items != null) {
            append(parent, (Iterable)items);
        }

    }

    /**
     * Appends each item to the parent in iteration order; the items themselves must not be null.
     */
    protected static void append(Element parent, Iterable<? extends CanAppend> items) {
        if(items != null) {
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                CanAppend item = (CanAppend)itemIterator.next();
                item.append(parent);
            }
        }

    }

    /**
     * Adds a wrapper element only when there is a parent and at least one item, then appends every
     * item inside it. The wrapper's qualified name is built from the namespace prefix and
     * wrapperName.
     */
    protected static void append(Element parent, Namespace ns, String wrapperName, Collection<? extends CanAppend> items) {
        if(items != null && !items.isEmpty() && parent != null) {
            Element container = parent.getOwnerDocument().createElementNS(ns.getURI().getValue(), ns.constructQName(wrapperName));
            parent.appendChild(container);
            append(container, items);
        }

    }

    /**
     * Null items are ignored.
     */
    protected static void append(Element parent, CanAppend item) {
        if(item != null) {
            item.append(parent);
        }

    }

    /**
     * Skips null items and items that report themselves empty.
     */
    protected static <T extends CanAppend & HasIsEmpty> void appendIfNotEmpty(Element parent, T item) {
        if(item != null && !item.isEmpty()) {
            item.append(parent);
        }

    }

    /**
     * Appends with a null parent, so the result is this object's element as returned by append
     * with no parent node.
     */
    public static Element getAsElement(XMLBase entity) throws Exception {
        return entity.append(null);
    }

    /**
     * Each entity is appended separately with a null parent, and the results are listed in the
     * same order; a null collection gives an empty list.
     */
    public static Collection<? extends Element> getAsElements(Collection<? extends XMLBase> entities) throws Exception {
        ArrayList elements = new ArrayList();
        if(null != entities) {
            Iterator entityIterator = entities.iterator();

            while(entityIterator.hasNext()) {
                XMLBase entity = (XMLBase)entityIterator.next();
                elements.add(entity.append(null));
            }
        }

        return elements;
    }

    /**
     * Hook that receives the POSTPROCESS cookie values; it does nothing here.
     */
    public void postProcess(Object cookie1, Object cookie2) throws Exception {
    }

    /**
     * Off by default, so createElement declares namespaces only for subclasses that turn this on.
     */
    public boolean getAutoAddNamespaceDeclaration() {
        return false;
    }

    /**
     * On by default, which makes createElement reuse a prefix that a parent already has in scope.
     */
    public boolean isOptimizeQualifiedName() {
        return true;
    }

    /**
     * Creates the container on first use and passes this object to it as the item's owner.
     */
    public void addMarkupItem(MarkupItem markupItem) {
        if(null == this.m_markup) {
            this.m_markup = new MarkupContainer();
        }

        this.m_markup.addMarkupItem(markupItem, this);
    }

    /**
     * These getters return null, not an empty result, while no markup item has ever been added.
     */
    public Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> itemClass) {
        return null == this.m_markup?null:this.m_markup.getMarkupItems(itemClass);
    }

    public Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> itemClass, MarkupGroup markupGroup) {
        return null == this.m_markup?null:this.m_markup.getMarkupItems(itemClass, markupGroup);
    }

    public MarkupItem getMarkupItem(Class<? extends MarkupItem> itemClass) {
        return null == this.m_markup?null:this.m_markup.getMarkupItem(itemClass);
    }

    public MarkupItem getMarkupItem(Class<? extends MarkupItem> itemClass, MarkupGroup markupGroup) {
        return null == this.m_markup?null:this.m_markup.getMarkupItem(itemClass, markupGroup);
    }

    public MarkupItem getMarkupItem(String key) {
        return null == this.m_markup?null:this.m_markup.getMarkupItem(key);
    }

    public void removeMarkupItems(Class<? extends MarkupItem> itemClass) {
        if(null != this.m_markup) {
            this.m_markup.removeMarkupItems(itemClass);
        }

    }

    public void removeMarkupItem(String key) {
        if(null != this.m_markup) {
            this.m_markup.removeMarkupItem(key);
        }

    }

    /**
     * Writes an indented header such as "<name(uri)>:" followed by a newline, then the markup
     * container one level deeper and the captured comments two levels deeper. The URI part is left
     * out for the NULL namespace and for suppressed namespaces.
     */
    public StringBuilder buildString(StringBuilder buffer, int indentLevel) {
        buffer.append(StringUtil.getSpaces(indentLevel)).append("<").append(this.getTypeIdentifier());
        if(!isNamespaceSuppressed(this.getNamespace()) && !Namespace.NULL.equals(this.getNamespace())) {
            buffer.append("(").append(this.getNamespace().getURI().getValue()).append(')');
        }

        buffer.append(">:\n");
        StringUtil.toString(buffer, this.getMarkupContainer(), indentLevel + 1);
        if(!CollectionUtil.isEmpty(this.m_cComments)) {
            buffer.append(StringUtil.getSpaces(indentLevel + 1)).append("Comments:\n");
            Iterator commentIterator = this.m_cComments.iterator();

            while(commentIterator.hasNext()) {
                String c = (String)commentIterator.next();
                buffer.append(StringUtil.getSpaces(indentLevel + 2)).append(c).append('\n');
            }
        }

        return buffer;
    }

    /**
     * Validates this object inside its own message context.
     */
    public void validate(ValidationMessages messages) {
        // Objects that are disabled skip validation entirely, including the forwarding of their
        // construction messages.
        if(!(this instanceof HasIsEnabled) || ((HasIsEnabled)this).isEnabled()) {
            ValidationMessages msgs = messages.pushContext(this);
            Throwable failure = null;

            try {
                if(null != this.getElement()) {
                    // Validation items are gathered only for objects parsed from an element;
                    // subclasses add them to the empty list passed in, and the engine runs only if
                    // the list ends up non-empty.
                    Collection validationItems = this.getValidationItems(new ArrayList());
                    if(null != validationItems && 0 != validationItems.size()) {
                        ValidationEngine.validate(this, validationItems, msgs);
                    }
                }

                // Construction messages go to the messages object that was passed in, keeping the
                // level and, when present, the cause.
                Iterator messageIterator = this.getConstructionMessages().getConstructionMessages().iterator();

                while(messageIterator.hasNext()) {
                    ConstructionMessage constructionMessage = (ConstructionMessage)messageIterator.next();
                    if(constructionMessage.getCause() != null) {
                        messages.add(constructionMessage.getLevel(), constructionMessage.getMessage(), constructionMessage.getCause());
                    } else {
                        messages.add(constructionMessage.getLevel(), constructionMessage.getMessage());
                    }
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                // The pushed context is closed in finally; if validation threw, a failure from
                // close is attached as suppressed to the original exception.
                if(msgs != null) {
                    if(failure != null) {
                        try {
                            msgs.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                    } else {
                        msgs.close();
                    }
                }

            }

        }
    }

    /**
     * Local name with an optional bracketed qualifier: the local name "item" with the qualifier
     * "3" gives "item[3]".
     */
    public String getValidationName() {
        String qualifier = this.getValidationNameQualifier();
        if(qualifier == null) {
            return this.getLocalName();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(this.getLocalName()).append('[').append(qualifier).append(']');
            return builder.toString();
        }
    }

    /**
     * Hook for subclasses to add validation items; it returns the collection unchanged.
     */
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items) {
        return items;
    }

    public String getLoggableName() {
        return this.getValidationName();
    }

    /**
     * A null qualifier makes getValidationName return the bare local name.
     */
    protected String getValidationNameQualifier() {
        return null;
    }

    /**
     * Runs validate on a fresh message set and throws CoreInvalidObjectException carrying those
     * messages when any error was recorded; the message set is closed on both paths.
     */
    public void validate() throws CoreInvalidObjectException {
        ValidationMessages msgs = new ValidationMessages();
        Throwable failure = null;

        try {
            this.validate(msgs);
            if(msgs.anyErrors()) {
                throw new CoreInvalidObjectException(this, msgs);
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if(msgs != null) {
                if(failure != null) {
                    try {
                        msgs.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                } else {
                    msgs.close();
                }
            }

        }

    }

    /**
     * Null targets are skipped.
     */
    protected void validate(ValidationMessages messages, HasValidation hasValidation) {
        if(hasValidation != null) {
            hasValidation.validate(messages);
        }

    }

    /**
     * A null collection is skipped; each element must not be null.
     */
    protected void validate(ValidationMessages messages, Collection<? extends HasValidation> hasValidations) {
        if(hasValidations != null) {
            Iterator validationIterator = hasValidations.iterator();

            while(validationIterator.hasNext()) {
                HasValidation hv = (HasValidation)validationIterator.next();
                hv.validate(messages);
            }
        }

    }

    /**
     * Convenience form that uses each item's own getId as its identifier.
     */
    protected <T extends HasValidation & HasId> void validateNoDuplicateIds(ValidationMessages messages, Iterable<? extends T> items) {
        this.validateNoDuplicateIds(messages, items, (t) -> {
            return t.getId();
        });
    }

    /**
     * Reports items that share an identifier. When messages ask for mitigation and every item can
     * be both disabled and marked up, the first item of each group gets an error and the rest get
     * an error, a warning and a DisableItem, leaving the rest of the configuration usable.
     * Otherwise a single combined error lists the groups.
     */
    protected <T extends HasValidation> void validateNoDuplicateIds(ValidationMessages messages, Iterable<? extends T> items, HasIdSupplier<T> hasIdSupplier) {
        if(items != null) {
            Map duplicates = CollectionUtil.getDuplicates(items, hasIdSupplier);
            if(!duplicates.isEmpty()) {
                if(messages.isMitigateErrors()) {
                    boolean canDisable = true;
                    Iterator itemIterator = items.iterator();

                    while(itemIterator.hasNext()) {
                        HasValidation item = (HasValidation)itemIterator.next();
                        // Every item is checked, not only the duplicates, so one item lacking
                        // either interface switches the whole call to the combined-error path.
                        if(!(item instanceof HasIsEnabled) || !(item instanceof Markupable)) {
                            canDisable = false;
                            break;
                        }
                    }

                    // Keep the first item of each duplicate group and disable the others
                    if(canDisable) {
                        Iterator entryIterator = duplicates.entrySet().iterator();

                        while(entryIterator.hasNext()) {
                            Map.Entry e = (Map.Entry)entryIterator.next();
                            Iterator duplicateIterator = ((Collection)e.getValue()).iterator();
                            // For ids a, b, a, the group for a holds two items: the first one the
                            // group yields gets only the error, and the second is also disabled.
                            HasValidation first = (HasValidation)duplicateIterator.next();
                            ValidationMessages nestedMsgs = messages.pushNestedEntityContext(first, ((HasIdSupplier)hasIdSupplier).getId(first));
                            Throwable failure = null;

                            try {
                                nestedMsgs.addError("Duplicate identifier \"" + ((HasIdSupplier)hasIdSupplier).getId(first) + "\".");
                            } catch (Throwable t) {
                                failure = t;
                                throw t;
                            } finally {
                                if(nestedMsgs != null) {
                                    if(failure != null) {
                                        try {
                                            nestedMsgs.close();
                                        } catch (Throwable closeFailure) {
                                            failure.addSuppressed(closeFailure);
                                        }
                                    } else {
                                        nestedMsgs.close();
                                    }
                                }

                            }

                            while(duplicateIterator.hasNext()) {
                                HasValidation duplicate = (HasValidation)duplicateIterator.next();
                                ValidationMessages duplicateMsgs = messages.pushNestedEntityContext(duplicate, ((HasIdSupplier)hasIdSupplier).getId(duplicate));
                                Throwable duplicateFailure = null;

                                try {
                                    duplicateMsgs.addError("Duplicate identifier \"" + ((HasIdSupplier)hasIdSupplier).getId(duplicate) + "\".");
                                    // The warning uses the duplicate's validation name, and the
                                    // DisableItem is added right after it, on the same item.
                                    duplicateMsgs.addWarning(MessageFormat.format("{0} is disabled due to configuration errors.", new Object[]{duplicate.getValidationName()}));
                                    ((Markupable)duplicate).addMarkupItem(new DisableItem(duplicate));
                                } catch (Throwable t) {
                                    duplicateFailure = t;
                                    throw t;
                                } finally {
                                    if(duplicateMsgs != null) {
                                        if(duplicateFailure != null) {
                                            try {
                                                duplicateMsgs.close();
                                            } catch (Throwable closeFailure) {
                                                duplicateFailure.addSuppressed(closeFailure);
                                            }
                                        } else {
                                            duplicateMsgs.close();
                                        }
                                    }

                                }
                            }
                        }

                        // Returning here skips the combined error, since each duplicate has
                        // already been reported on its own.
                        return;
                    }
                }

                // The combined message has a header line, an "Identifier" entry for each shared
                // id, and the validation names of its items indented by two spaces.
                StringBuilder buffer = new StringBuilder();
                buffer.append("The following items have duplicate identifiers:\n");
                Iterator entryIterator = duplicates.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)entryIterator.next();
                    StringUtil.toString(buffer, "Identifier", entry.getKey(), 1);
                    Iterator valueIterator = ((Collection)entry.getValue()).iterator();

                    while(valueIterator.hasNext()) {
                        HasValidation val = (HasValidation)valueIterator.next();
                        buffer.append(StringUtil.getSpaces(2)).append(val.getValidationName()).append('\n');
                    }
                }

                messages.addError(buffer.toString());
            }
        }
    }

    /**
     * Formats the qualified attribute name together with the raw value actually found on the
     * element.
     */
    private static final String invalidAttrMsg(String pattern, Element element, Namespace ns, String localName) {
        return MessageFormat.format(pattern, new Object[]{ns.constructQName(localName), element.getAttributeNS(ns.getURI().getValue(), localName)});
    }

    /**
     * Formats the missing-attribute message with the attribute's qualified name.
     */
    private static final String missingAttrMsg(Element element, Namespace ns, String localName) {
        return MessageFormat.format(MSG_MISSING_ATTR, new Object[]{ns.constructQName(localName)});
    }

    /**
     * Returns the parsed integer; an invalid or missing attribute records a construction error and
     * returns defaultValue instead.
     */
    protected int t_getIntegerAttributeNS(Element element, Namespace ns, String localName, int defaultValue) {
        try {
            return XMLUtil.t_getIntegerAttributeNS(element, ns, localName);
        } catch (XmlAttributeInvalidException e) {
            this.getConstructionMessages().addConstructionError(invalidAttrMsg(MSG_INVALID_INTEGER_ATTR, element, ns, localName));
        } catch (XmlAttributeMissingException e) {
            this.getConstructionMessages().addConstructionError(missingAttrMsg(element, ns, localName));
        }

        return defaultValue;
    }

    /**
     * An invalid date records a construction error and returns 0L.
     */
    protected long getDateAttributeNS(Element element, Namespace ns, String localName) {
        try {
            return XMLUtil.getDateAttributeNS(element, ns, localName);
        } catch (XmlDateInvalidException e) {
            this.getConstructionMessages().addConstructionError(invalidAttrMsg(MSG_INVALID_DATE_ATTR, element, ns, localName));
            return 0L;
        }
    }

    /**
     * Missing text records a construction error and returns null.
     */
    protected String t_getText(Element element) {
        try {
            return XMLUtil.t_getText(element);
        } catch (XmlElementTextMissingException e) {
            this.getConstructionMessages().addConstructionError(MSG_MISSING_CONTENT);
            return null;
        }
    }

    /**
     * Compiles against a new namespace-aware XPath and wraps compile errors in a CoreException
     * with a severe message.
     */
    public static XPathExpression getXPathExpression(String expression, Collection<? extends Namespace> namespaces) throws CoreException {
        try {
            return getXPath(namespaces).compile(expression);
        } catch (XPathExpressionException e) {
            throw new CoreException(new LoggableMessage("Error compiling XPath expression", Level.SEVERE), e);
        }
    }

    /**
     * Each call gets its own XPath, created while holding the shared factory's lock, with a
     * namespace context built from the given namespaces.
     */
    public static XPath getXPath(Collection<? extends Namespace> namespaces) {
        XPath xpath;
        synchronized(XPATH_FACTORY) {
            xpath = XPATH_FACTORY.newXPath();
        }

        xpath.setNamespaceContext(new NamespaceContextImpl(namespaces));
        return xpath;
    }

    static {
        // Creates the shared factory once, when the class is loaded.
        XPATH_FACTORY = XPathFactory.newInstance();
    }
}
