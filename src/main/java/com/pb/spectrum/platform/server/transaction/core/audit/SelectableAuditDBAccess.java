/*
 * Forwards every AuditDBAccess call to one backend, chosen by name from a map of persisters.
 * initialize picks the backend once, using persisterName and falling back to the "neo4j" entry.
 * Every delegating method then reads the chosen backend from dbAccess. So setAvailablePersisters,
 * and setPersisterName if it is used, must be called before initialize, and initialize must run
 * before any count, select, persist or purge call. Apart from this selection the class adds no
 * behaviour.
 */
package com.pb.spectrum.platform.server.transaction.core.audit;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of AuditDBAccess that accesses the target persistence implementation
 * specified as a configuration param 
 * 
 */
public class SelectableAuditDBAccess implements AuditDBAccess
{

    private static final Logger logger = LoggerFactory.getLogger(SelectableAuditDBAccess.class);

    /**
     * The same key is both the starting value of persisterName and the fallback entry that
     * initialize looks up.
     */
    private static final String DEFAULT_PERSISTER_NAME = "neo4j";
    
    /**
     * Keys are persister names. The map is read only in initialize, which dereferences it, so it
     * must be set before that call.
     */
    private Map<String, AuditDBAccess> availablePersisters;
    private String persisterName = DEFAULT_PERSISTER_NAME;
    /**
     * Stays null until initialize runs. It also stays null if neither persisterName nor the
     * default key is in the map, and then every delegated call throws NullPointerException.
     */
    private AuditDBAccess dbAccess;

    
    public void setAvailablePersisters(Map<String, AuditDBAccess> availablePersisters) {
        this.availablePersisters = availablePersisters;
    }

    /**
     * An unknown name does not fail here or in initialize. The default persister is chosen
     * silently, apart from the log line naming it.
     */
    public void setPersisterName(String persisterName)
    {
        this.persisterName = persisterName;
    }
    
    @SuppressWarnings("unused")
    public void initialize() {
        // selector based on persisterName property, falling back to the default persister
        
        dbAccess = availablePersisters.get(persisterName);
        // For example, with persisterName "jdbc" and a map holding only "neo4j", the first lookup
        // returns null, so dbAccess becomes the "neo4j" entry and the log reports "neo4j".
        if (dbAccess == null) {
            dbAccess = availablePersisters.get(DEFAULT_PERSISTER_NAME);
            logger.info("Audit persister: {}", DEFAULT_PERSISTER_NAME);
        }
        else
            logger.info("Audit persister: {}", persisterName);
    }
    
    
    /**
     * This method and every one below pass their arguments unchanged to dbAccess, and return or
     * throw whatever it does.
     */
    @Override
    public long count(FilterParameters fParams)
    {
        return dbAccess.count(fParams);
    }
    
    @Override
    public long count(SearchParameters sParams, FilterParameters fParams) throws Exception
    {
        return dbAccess.count(sParams, fParams);
    }
    
    @Override
    public Map<String, Map<String, Integer>> distinctWithCounts(FilterParameters fParams) throws Exception
    {
        return dbAccess.distinctWithCounts(fParams);
    }
    
    @Override
    public Map<String, Integer> selectDistinctWithCounts(SearchParameters sParams, FilterParameters fParams) throws Exception
    {
        return dbAccess.selectDistinctWithCounts(sParams, fParams);
    }
    
    @Override
    public long countDistinct(SearchParameters sParams, FilterParameters fParams) throws Exception
    {
        return dbAccess.countDistinct(sParams, fParams);
    }
    
    @Override
    public List<String> selectDistinct(SearchParameters sParams, FilterParameters fParams) throws Exception
    {
        return dbAccess.selectDistinct(sParams, fParams);
    }
    
    /**
     * pageIndex and pageSize are not checked here. Whether paging starts at zero or one, and what
     * happens out of range, is up to the selected persister.
     */
    @Override
    public List<LogEntry> select(SearchParameters sParams, FilterParameters fParams, OrderParameters oParams, int pageIndex, int pageSize) throws Exception
    {
        return dbAccess.select(sParams, fParams, oParams, pageIndex, pageSize);
    }
    
    @Override
    public void persist(AuditLog log) {dbAccess.persist(log); } 
    
    @Override
    public void persist(List<AuditLog> auditLogs) {dbAccess.persist(auditLogs);}

    @Override
    public void purge(FilterParameters fParams) {dbAccess.purge(fParams);}
        
}
