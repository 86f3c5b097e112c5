// Stand-in for the platform's business module: business spec relations (a bean this module injects but does not call).
package com.ai.bss.business.spec.service;

import org.springframework.stereotype.Service;

/**
 * Business spec relations; no member is used by this module.
 */
@Service
public class BusinessSpecRelationService {
}
