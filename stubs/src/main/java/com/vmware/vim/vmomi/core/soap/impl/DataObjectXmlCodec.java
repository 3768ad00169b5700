/*
 * Stand-in runtime part: the XML form of binding data objects, written and read reflectively over
 * their bean properties (used for the documents stored in the query service).
 */
package com.vmware.vim.vmomi.core.soap.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The XML form:
 * <ul>
 * <li>Every value is an element carrying {@code xsi:type}: {@code xsd:string}, {@code xsd:int},
 * {@code xsd:long}, {@code xsd:short}, {@code xsd:byte}, {@code xsd:boolean}, {@code xsd:float},
 * {@code xsd:double}, {@code xsd:dateTime} (a Calendar), {@code xsd:anyURI}; the wsdl name of a
 * binding type (data objects, enums, {@code ManagedObjectReference}), or the Java name of its
 * binding class where two binding types known to the context share the wsdl name; the Java class
 * name for data of other classes; {@code ArrayOfX} for an array whose items are of type X (first
 * letter capitalized: {@code ArrayOfString}, {@code ArrayOfInt}). A null value is
 * {@code xsi:nil="true"}.</li>
 * <li>A data object has one child element per non-null bean property (a getX/isX getter with a
 * setX setter), named after the property, in property-name order. An array property is one
 * element per item, all named after the property; an empty array is one element of type
 * {@code ArrayOfX} with no children.</li>
 * <li>A managed-object reference is {@code <name xsi:type="ManagedObjectReference" type="T"
 * serverGuid="G">value</name>} (serverGuid only when set); enums are the constant name; an array
 * value in a slot not declared as an array has one child per item, named after the item type
 * ({@code string}, {@code int}, ...).</li>
 * <li>The outermost element declares the {@code xsi} and {@code xsd} prefixes and no default
 * namespace, so it takes the namespace of the document it is put into. No XML declaration.</li>
 * </ul>
 * Reading creates binding data as its Impl class where one exists, matches elements by local
 * name, skips unknown elements, and ends on the end element of the object it read.
 */
public class DataObjectXmlCodec implements Marshaller, Unmarshaller {

   private static final String XSI_NS = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
   private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
   private static final String XSD_PREFIX = "xsd:";
   private static final String ARRAY_OF = "ArrayOf";

   private static final Map<Class<?>, String> XSD_NAMES = new LinkedHashMap<Class<?>, String>();
   private static final Map<String, Class<?>> XSD_CLASSES = new HashMap<String, Class<?>>();
   private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
   private static final Map<Class<?>, Map<String, Property>> _properties =
         new ConcurrentHashMap<Class<?>, Map<String, Property>>();

   static {
      xsd(String.class, "string");
      xsd(Boolean.class, "boolean");
      xsd(Integer.class, "int");
      xsd(Long.class, "long");
      xsd(Short.class, "short");
      xsd(Byte.class, "byte");
      xsd(Float.class, "float");
      xsd(Double.class, "double");
      xsd(Calendar.class, "dateTime");
      xsd(URI.class, "anyURI");
      xsd(Object.class, "anyType");
      for (Class<?> c : new Class<?>[] {boolean.class, int.class, long.class, short.class,
            byte.class, float.class, double.class}) {
         PRIMITIVES.put(c.getName(), c);
      }
   }

   private final VmodlContext _context;
   private final ClassLoader _loader;
   private final VmodlTypeMap _typeMap = VmodlTypeMap.Factory.getTypeMap();
   private final DatatypeFactory _datatypeFactory;

   /**
    * @param context finds binding types by wsdl name
    * @param loader finds classes named by Java class name
    */
   public DataObjectXmlCodec(VmodlContext context, ClassLoader loader) {
      _context = context;
      _loader = loader;
      try {
         _datatypeFactory = DatatypeFactory.newInstance();
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static void xsd(Class<?> type, String name) {
      XSD_NAMES.put(type, name);
      XSD_CLASSES.put(name, type);
   }

   // ---- writing

   @Override
   public void marshal(String tag, Object obj, XMLStreamWriter writer) throws XMLStreamException {
      String name = tag;
      if (name == null) {
         name = obj == null ? "anyType" : localName(typeName(obj.getClass()));
      }
      writer.writeStartElement(name);
      writer.writeNamespace("xsi", XSI_NS);
      writer.writeNamespace("xsd", XSD_NS);
      writeContent(obj, writer);
      writer.writeEndElement();
      writer.flush();
   }

   private void writeElement(String name, Object value, XMLStreamWriter writer)
         throws XMLStreamException {
      writer.writeStartElement(name);
      writeContent(value, writer);
      writer.writeEndElement();
   }

   private void writeContent(Object value, XMLStreamWriter writer) throws XMLStreamException {
      if (value == null) {
         writer.writeAttribute("xsi", XSI_NS, "nil", "true");
         return;
      }
      Class<?> type = value.getClass();
      String typeName = typeName(type);
      writer.writeAttribute("xsi", XSI_NS, "type", typeName);
      if (type.isArray()) {
         String itemName = decapitalize(typeName.substring(ARRAY_OF.length()));
         for (int i = 0; i < Array.getLength(value); i++) {
            writeElement(itemName, Array.get(value, i), writer);
         }
         return;
      }
      String text = toText(value);
      if (text != null) {
         writer.writeCharacters(text);
         return;
      }
      if (value instanceof ManagedObjectReference) {
         ManagedObjectReference ref = (ManagedObjectReference) value;
         if (ref.getType() != null) {
            writer.writeAttribute("type", ref.getType());
         }
         if (ref.getServerGuid() != null) {
            writer.writeAttribute("serverGuid", ref.getServerGuid());
         }
         if (ref.getValue() != null) {
            writer.writeCharacters(ref.getValue());
         }
         return;
      }
      for (Property property : properties(type).values()) {
         Object propertyValue = property.get(value);
         if (propertyValue == null) {
            continue;
         }
         if (property.isArray() && Array.getLength(propertyValue) > 0) {
            for (int i = 0; i < Array.getLength(propertyValue); i++) {
               writeElement(property._name, Array.get(propertyValue, i), writer);
            }
         } else {
            writeElement(property._name, propertyValue, writer);
         }
      }
   }

   /** @return the text of a simple value, or null when the value is not simple */
   private String toText(Object value) {
      if (value instanceof String) {
         return (String) value;
      }
      if (value instanceof Calendar) {
         Calendar calendar = (Calendar) value;
         GregorianCalendar gregorian;
         if (calendar instanceof GregorianCalendar) {
            gregorian = (GregorianCalendar) calendar;
         } else {
            gregorian = new GregorianCalendar(calendar.getTimeZone());
            gregorian.setTimeInMillis(calendar.getTimeInMillis());
         }
         return _datatypeFactory.newXMLGregorianCalendar(gregorian).toXMLFormat();
      }
      if (value instanceof Enum) {
         return ((Enum<?>) value).name();
      }
      if (XSD_NAMES.containsKey(value.getClass())) {
         return value.toString();
      }
      return null;
   }

   /** @return the xsi:type of values of the class */
   private String typeName(Class<?> type) {
      if (type.isPrimitive()) {
         return XSD_PREFIX + XSD_NAMES.get(box(type));
      }
      if (type.isArray()) {
         return ARRAY_OF + capitalize(localName(typeName(type.getComponentType())));
      }
      if (Calendar.class.isAssignableFrom(type)) {
         return XSD_PREFIX + XSD_NAMES.get(Calendar.class);
      }
      if (XSD_NAMES.containsKey(type)) {
         return XSD_PREFIX + XSD_NAMES.get(type);
      }
      Class<?> named = type;
      if (!type.isEnum() && type.getSuperclass() != null && type.getSuperclass().isEnum()) {
         named = type.getSuperclass();
      }
      VmodlType vmodlType = _typeMap.getVmodlType(named);
      if (vmodlType == null) {
         return named.getName();
      }
      // a name two known binding types share would not find the class again
      boolean shared = _context.findBindingClasses(vmodlType.getWsdlName()).size() > 1;
      return shared ? vmodlType.getTypeClass().getName() : vmodlType.getWsdlName();
   }

   // ---- reading

   @Override
   public Object unmarshal(Class<?> expectedType, XMLStreamReader reader)
         throws XMLStreamException {
      if (!reader.isStartElement()) {
         throw new XMLStreamException("Not on a start element", reader.getLocation());
      }
      return readValue(reader, expectedType != null ? expectedType : Object.class);
   }

   /** Reads the element the reader is on and leaves the reader on its end element. */
   private Object readValue(XMLStreamReader reader, Class<?> declared) throws XMLStreamException {
      if ("true".equals(xsiAttribute(reader, "nil"))) {
         skipElement(reader);
         return null;
      }
      String typeName = xsiAttribute(reader, "type");
      Class<?> type = declared;
      if (typeName != null) {
         type = resolve(typeName, declared, reader);
         if (declared.isArray() && type.isArray() && !declared.isAssignableFrom(type)) {
            type = declared;
         }
      }
      return readAs(reader, type);
   }

   private Object readAs(XMLStreamReader reader, Class<?> type) throws XMLStreamException {
      if (type.isArray()) {
         Class<?> component = type.getComponentType();
         List<Object> items = new ArrayList<Object>();
         while (nextChild(reader)) {
            items.add(readValue(reader, box(component)));
         }
         return toArray(component, items);
      }
      if (type == Object.class || type.isPrimitive() || type.isEnum()
            || XSD_NAMES.containsKey(type) || Calendar.class.isAssignableFrom(type)) {
         return fromText(reader.getElementText(), type == Object.class ? String.class : type,
               reader);
      }
      if (type == ManagedObjectReference.class) {
         ManagedObjectReference ref = new ManagedObjectReference();
         ref.setType(plainAttribute(reader, "type"));
         ref.setServerGuid(plainAttribute(reader, "serverGuid"));
         String value = reader.getElementText();
         ref.setValue(value.isEmpty() ? null : value);
         return ref;
      }
      return readDataObject(reader, type);
   }

   private Object readDataObject(XMLStreamReader reader, Class<?> type)
         throws XMLStreamException {
      Class<?> concrete = _typeMap.getImplClass(type);
      if (concrete == null) {
         throw new XMLStreamException("No class to create " + type.getName() + " as",
               reader.getLocation());
      }
      Object obj;
      try {
         java.lang.reflect.Constructor<?> constructor = concrete.getDeclaredConstructor();
         constructor.setAccessible(true);
         obj = constructor.newInstance();
      } catch (ReflectiveOperationException | RuntimeException e) {
         throw new XMLStreamException("Cannot create " + concrete.getName() + ": " + e,
               reader.getLocation(), e);
      }
      Map<String, Property> properties = properties(concrete);
      Map<Property, List<Object>> arrayItems = new LinkedHashMap<Property, List<Object>>();
      while (nextChild(reader)) {
         Property property = properties.get(reader.getLocalName());
         if (property == null) {
            skipElement(reader);
            continue;
         }
         if (property.isArray()) {
            Class<?> component = property._type.getComponentType();
            String itemType = xsiAttribute(reader, "type");
            if (itemType != null && itemType.startsWith(ARRAY_OF) && !component.isArray()
                  && component != Object.class) {
               // an empty array is written as one element of the array type
               property.set(obj, readValue(reader, property._type), reader);
               arrayItems.remove(property);
            } else {
               arrayItems.computeIfAbsent(property, p -> new ArrayList<Object>())
                     .add(readValue(reader, box(component)));
            }
         } else {
            Object value = readValue(reader, property._type);
            if (value != null || !property._type.isPrimitive()) {
               property.set(obj, value, reader);
            }
         }
      }
      for (Map.Entry<Property, List<Object>> entry : arrayItems.entrySet()) {
         Property property = entry.getKey();
         property.set(obj, toArray(property._type.getComponentType(), entry.getValue()), reader);
      }
      return obj;
   }

   /**
    * Moves to the next child start element of the current element.
    *
    * @return false when the current element's end element is reached instead
    */
   private static boolean nextChild(XMLStreamReader reader) throws XMLStreamException {
      while (true) {
         int event = reader.next();
         if (event == XMLStreamReader.START_ELEMENT) {
            return true;
         }
         if (event == XMLStreamReader.END_ELEMENT) {
            return false;
         }
      }
   }

   private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
      int depth = 1;
      while (depth > 0) {
         int event = reader.next();
         if (event == XMLStreamReader.START_ELEMENT) {
            depth++;
         } else if (event == XMLStreamReader.END_ELEMENT) {
            depth--;
         }
      }
   }

   private static String xsiAttribute(XMLStreamReader reader, String localName) {
      for (int i = 0; i < reader.getAttributeCount(); i++) {
         if (localName.equals(reader.getAttributeLocalName(i))
               && (XSI_NS.equals(reader.getAttributeNamespace(i))
                     || "xsi".equals(reader.getAttributePrefix(i)))) {
            return reader.getAttributeValue(i);
         }
      }
      return null;
   }

   /** @return the value of the attribute without namespace, or null */
   private static String plainAttribute(XMLStreamReader reader, String localName) {
      for (int i = 0; i < reader.getAttributeCount(); i++) {
         String ns = reader.getAttributeNamespace(i);
         if (localName.equals(reader.getAttributeLocalName(i)) && (ns == null || ns.isEmpty())
               && (reader.getAttributePrefix(i) == null
                     || reader.getAttributePrefix(i).isEmpty())) {
            return reader.getAttributeValue(i);
         }
      }
      return null;
   }

   /** @return the class of the xsi:type, preferring one that fits the declared type */
   private Class<?> resolve(String typeName, Class<?> declared, XMLStreamReader reader)
         throws XMLStreamException {
      int colon = typeName.indexOf(':');
      if (colon >= 0) {
         Class<?> type = XSD_CLASSES.get(typeName.substring(colon + 1));
         if (type == null) {
            throw new XMLStreamException("Unknown type " + typeName, reader.getLocation());
         }
         return type;
      }
      if (typeName.startsWith(ARRAY_OF)) {
         String item = typeName.substring(ARRAY_OF.length());
         Class<?> component = PRIMITIVES.get(decapitalize(item));
         if (component == null) {
            component = XSD_CLASSES.get(decapitalize(item));
         }
         if (component == null) {
            Class<?> declaredComponent = declared.isArray()
                  ? declared.getComponentType() : Object.class;
            // a Java class name got a capital first letter in the array type name
            component = resolve(item.indexOf('.') > 0 ? decapitalize(item) : item,
                  declaredComponent, reader);
         }
         return Array.newInstance(component, 0).getClass();
      }
      List<Class<?>> candidates = _context.findBindingClasses(typeName);
      if (!candidates.isEmpty()) {
         for (Class<?> candidate : candidates) {
            if (declared.isAssignableFrom(candidate)) {
               return candidate;
            }
         }
         return candidates.get(0);
      }
      if (typeName.indexOf('.') > 0) {
         try {
            return Class.forName(typeName, false, _loader);
         } catch (ClassNotFoundException e) {
            throw new XMLStreamException("Unknown class " + typeName, reader.getLocation(), e);
         }
      }
      throw new XMLStreamException("Unknown type " + typeName
            + " (not in the binding packages of the VmodlContext)", reader.getLocation());
   }

   private Object fromText(String text, Class<?> type, XMLStreamReader reader)
         throws XMLStreamException {
      Class<?> boxed = box(type);
      try {
         if (boxed == String.class) {
            return text;
         }
         if (boxed == Boolean.class) {
            return Boolean.valueOf(text.trim());
         }
         if (boxed == Integer.class) {
            return Integer.valueOf(text.trim());
         }
         if (boxed == Long.class) {
            return Long.valueOf(text.trim());
         }
         if (boxed == Short.class) {
            return Short.valueOf(text.trim());
         }
         if (boxed == Byte.class) {
            return Byte.valueOf(text.trim());
         }
         if (boxed == Float.class) {
            return Float.valueOf(text.trim());
         }
         if (boxed == Double.class) {
            return Double.valueOf(text.trim());
         }
         if (Calendar.class.isAssignableFrom(boxed)) {
            return _datatypeFactory.newXMLGregorianCalendar(text.trim()).toGregorianCalendar();
         }
         if (boxed == URI.class) {
            return new URI(text.trim());
         }
         if (boxed.isEnum()) {
            return enumConstant(boxed, text.trim());
         }
      } catch (IllegalArgumentException | URISyntaxException e) {
         throw new XMLStreamException("Bad " + type.getSimpleName() + " value '" + text + "'",
               reader.getLocation(), e);
      }
      throw new XMLStreamException("Cannot read " + type.getName() + " from text",
            reader.getLocation());
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   private static Object enumConstant(Class<?> type, String name) {
      return Enum.valueOf((Class) type, name);
   }

   private static Object toArray(Class<?> component, List<Object> items) {
      Object array = Array.newInstance(component, items.size());
      for (int i = 0; i < items.size(); i++) {
         if (items.get(i) != null || !component.isPrimitive()) {
            Array.set(array, i, items.get(i));
         }
      }
      return array;
   }

   // ---- helpers

   private static Class<?> box(Class<?> type) {
      if (!type.isPrimitive()) {
         return type;
      }
      return Array.get(Array.newInstance(type, 1), 0).getClass();
   }

   private static String localName(String typeName) {
      return typeName.startsWith(XSD_PREFIX) ? typeName.substring(XSD_PREFIX.length())
            : typeName;
   }

   private static String capitalize(String name) {
      return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
   }

   /** "Foo" gives "foo", "URL" stays "URL" (the bean property rule). */
   private static String decapitalize(String name) {
      if (name.isEmpty() || (name.length() > 1 && Character.isUpperCase(name.charAt(1))
            && Character.isUpperCase(name.charAt(0)))) {
         return name;
      }
      return Character.toLowerCase(name.charAt(0)) + name.substring(1);
   }

   /** @return the bean properties (getter and setter) of the class by name, in name order */
   private static Map<String, Property> properties(Class<?> type) {
      return _properties.computeIfAbsent(type, DataObjectXmlCodec::findProperties);
   }

   private static Map<String, Property> findProperties(Class<?> type) {
      Map<String, Property> properties = new TreeMap<String, Property>();
      for (Method setter : type.getMethods()) {
         String name = setter.getName();
         if (Modifier.isStatic(setter.getModifiers()) || setter.isBridge()
               || setter.getParameterCount() != 1 || !name.startsWith("set")
               || name.length() == 3
               || setter.getDeclaringClass().getName().startsWith("java.")) {
            continue;
         }
         String base = name.substring(3);
         Class<?> setterType = setter.getParameterTypes()[0];
         Method getter = getter(type, "get" + base, setterType);
         if (getter == null) {
            getter = getter(type, "is" + base, setterType);
         }
         if (getter == null) {
            continue;
         }
         String propertyName = decapitalize(base);
         Property known = properties.get(propertyName);
         if (known == null || setterType == getter.getReturnType()) {
            properties.put(propertyName, new Property(propertyName, getter, setter, setterType));
         }
      }
      return properties;
   }

   private static Method getter(Class<?> type, String name, Class<?> setterType) {
      try {
         Method getter = type.getMethod(name);
         Class<?> returnType = getter.getReturnType();
         if (returnType.isAssignableFrom(setterType) || setterType.isAssignableFrom(returnType)) {
            return getter;
         }
      } catch (NoSuchMethodException e) {
         // no such getter
      }
      return null;
   }

   /** One bean property; the setter's parameter type is the type values are read as. */
   private static class Property {

      private final String _name;
      private final Method _getter;
      private final Method _setter;
      private final Class<?> _type;

      Property(String name, Method getter, Method setter, Class<?> type) {
         _name = name;
         _getter = accessible(getter);
         _setter = accessible(setter);
         _type = type;
      }

      boolean isArray() {
         return _type.isArray();
      }

      Object get(Object obj) throws XMLStreamException {
         try {
            return _getter.invoke(obj);
         } catch (IllegalAccessException | InvocationTargetException e) {
            throw new XMLStreamException("Cannot read property " + _name + " of "
                  + obj.getClass().getName() + ": " + e, e);
         }
      }

      void set(Object obj, Object value, XMLStreamReader reader) throws XMLStreamException {
         try {
            _setter.invoke(obj, value);
         } catch (IllegalAccessException | InvocationTargetException
               | IllegalArgumentException e) {
            throw new XMLStreamException("Cannot set property " + _name + " of "
                  + obj.getClass().getName() + " to " + value + ": " + e,
                  reader.getLocation(), e);
         }
      }

      private static Method accessible(Method method) {
         try {
            method.setAccessible(true);
         } catch (RuntimeException e) {
            // stays as it is; public members of public classes need nothing
         }
         return method;
      }
   }
}
