/*
 * Pools CCM_ADDR session strings, keyed by an ScmRepository whose provider repository must be a
 * SynergyScmProviderRepository, or both casts fail. makeObject either reuses the static global
 * address or starts a new session through the provider and reads back the address it left on the
 * repository. activateObject writes a borrowed address onto the repository and passivateObject
 * clears it, so the repository holds an address only while one is borrowed. validateObject returns
 * false, so any validation makes the pool drop the object through destroyObject, which stops the
 * session unless it is the global address.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepository;

import org.apache.log4j.Logger;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * SCM repository CCM_ADDR session generator
 */
public class ScmSynergyCcmAddrPoolFactory implements KeyedPoolableObjectFactory {

  private static final Logger logger = Logger.getLogger(ScmSynergyCcmAddrPoolFactory.class);

  @Override
  public void destroyObject(Object key, Object obj) throws Exception {
    ScmRepository repository = (ScmRepository) key;
    SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();

    // The global address is shared, so it is never stopped here; only addresses that makeObject
    // created reach provider.stop.
    if (obj != null && obj.equals(SynergyScmProvider.globalCcmAddress)) {
      logger.info("Using global CCM_ADDR=" + SynergyScmProvider.globalCcmAddress + ", doing nothing");
    } else {
      logger.info("Destroying CCM_ADDR=" + obj + "> for: " + key);

      // stop acts on the address set on the repository, so the address being destroyed must be put
      // there first.
      synergyRepository.setCcmAddress((String) obj);

      SynergyScmProvider provider = new SynergyScmProvider();
      provider.stop(repository);
    }

    // Cleared on both branches, so neither a destroyed address nor the shared one stays on the
    // repository.
    synergyRepository.setCcmAddress(null);
  }

  @Override
  public Object makeObject(Object key) throws Exception {
    ScmRepository repository = (ScmRepository) key;
    SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();
    String ccmAddress = SynergyScmProvider.globalCcmAddress;

    // Check if we have a global CCM_ADDR
    if (ccmAddress != null) {
      logger.debug("Using global CCM_ADDR=" + ccmAddress);
    } else {
      SynergyScmProvider provider = new SynergyScmProvider();

      // create new CCM_ADDR
      synergyRepository.setCcmAddress(null);
      provider.start(repository);
      ccmAddress = synergyRepository.getCcmAddress();
      logger.info("Created CCM_ADDR=" + ccmAddress + " for: " + key);

      // A start that leaves no address fails creation with ScmException instead of pooling null.
      if (ccmAddress == null) {
        throw new ScmException("Couldn't create object");
      }
    }
    synergyRepository.setCcmAddress(ccmAddress);
    // Returns a distinct String equal to the address; destroyObject compares with equals, so a
    // copy of the global address still matches.
    return new String(ccmAddress);
  }

  @Override
  public void activateObject(Object key, Object obj) throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("Activated CCM_ADDR=" + obj + " for: " + key);
    }

    ScmRepository repository = (ScmRepository) key;
    SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();

    synergyRepository.setCcmAddress((String) obj);
  }

  @Override
  public void passivateObject(Object key, Object obj) throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("Passivated CCM_ADDR=" + obj + " for: " + key);
    }

    ScmRepository repository = (ScmRepository) key;
    SynergyScmProviderRepository synergyRepository = (SynergyScmProviderRepository) repository.getProviderRepository();

    synergyRepository.setCcmAddress(null);
  }

  @Override
  public boolean validateObject(Object key, Object obj) {
    // Whenever the pool validates, the address is reported invalid and is destroyed and recreated
    // rather than reused.
    logger.info("Validated CCM_ADDR=" + obj + " for: " + key);

    // just recreate, never validate
    return false;
  }
}
