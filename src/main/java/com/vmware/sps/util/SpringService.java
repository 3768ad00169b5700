package com.vmware.sps.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Holds the Spring application context built from one XML file and hands out its beans.
 */
public class SpringService {
   private static final Log _logger = LogFactory.getLog(SpringService.class);

   private final GenericXmlApplicationContext _context;

   /**
    * Loads the given Spring XML file and creates its non-lazy beans.
    *
    * @param xmlFileName path of the file, absolute or relative to the working directory
    */
   public SpringService(String xmlFileName) {
      FileSystemResource resource = new FileSystemResource(xmlFileName);
      if (_logger.isDebugEnabled()) {
         // The absolute path shows which directory a relative name was resolved against.
         _logger.debug("Loading Spring configuration from " + resource.getFile().getAbsolutePath());
      }
      // Loads and refreshes at once; a missing or invalid file throws an unchecked BeansException
      // from this constructor.
      _context = new GenericXmlApplicationContext(resource);
   }

   /**
    * @return the bean of the given name, created now if it is lazy
    */
   public Object getBean(String name) {
      // Throws for an unknown name rather than returning null.
      return _context.getBean(name);
   }
}
