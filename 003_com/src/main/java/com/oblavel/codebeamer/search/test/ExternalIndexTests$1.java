package com.oblavel.codebeamer.search.test;
