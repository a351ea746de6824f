package com.quarelix.ui
