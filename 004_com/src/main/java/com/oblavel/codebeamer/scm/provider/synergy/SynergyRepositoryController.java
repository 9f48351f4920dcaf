/*
 * Repository controller for this SCM provider, handing the attribute names in ATTRIBUTES to
 * ScmRepositoryControllerImpl. It supplies the injected SynergyValidator and its own logger to the
 * base class. Creating from a template and loading from a dump both throw
 * UnsupportedOperationException.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.controller.validators.SynergyValidator;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

public class SynergyRepositoryController extends ScmRepositoryControllerImpl<SynergyScmProvider, ScmRepository<?>> {

  /**
   * Names passed to the base constructor in this order; the base class decides how they are used.
   */
  private static final String[] ATTRIBUTES = { "repository", "host", "package", "synchronization", "checkout", "update" };

  private static final Logger log = Logger.getLogger(SynergyRepositoryController.class);

  @Autowired
  private SynergyValidator validator;

  public SynergyRepositoryController() {
    // The second base-constructor argument is passed as null.
    super(ATTRIBUTES, null);
  }

  @Override
  public Validator getValidator() {
    return validator;
  }

  @Override
  protected Logger getLogger() {
    return log;
  }

  @Override
  public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
    throw new UnsupportedOperationException("Not yet implemented!");
  }

  @Override
  public void load(ScmRepositoryDto repository, File dump, ProgressMonitor progressMonitor) throws ScmException, IOException {
    throw new UnsupportedOperationException("Not yet implemented!");
  }
}
