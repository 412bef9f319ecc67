package com.manageengine.servicedesk.utils;

import com.adventnet.persistence.Persistence;

public class SDTxHandler {

    public interface Transaction {
        void execute() throws Exception;
    }

    /**
     * Runs the work in one transaction: commits it, or rolls it back and rethrows.
     */
    public static void runInTransaction(Transaction transaction) throws Exception {
        Persistence.getInstance().begin();
        try {
            transaction.execute();
            Persistence.getInstance().commit();
        } catch (Exception e) {
            Persistence.getInstance().rollback();
            throw e;
        }
    }
}
